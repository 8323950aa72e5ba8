/*
 * Simulates one throwable ball. It falls, follows a finger while held and flies at the fling speed
 * once released. It bounces off the screen edges and pipe rims, and it reports when it lands
 * between the rims of an open pipe. The game view calls hold, drag, input and drop from touch
 * events, calls update once per frame with the pipes and the elapsed milliseconds, and calls show
 * to draw it. The bitmap is a strip of equal frames, columns wide, and frame picks the frame that
 * is drawn. reset parks a ball and start launches it again.
 */
package c.jamshidi.fastpipes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Ball {
	private FastPipesGame gameview;
	private Bitmap bmp;
	private int x;
	private int y;
	private int xVel;
	private int yVel;
	private int gravity;
	private boolean hold;
	private boolean thrown;
	private boolean show_velocity;
	private int frame;
	private int columns;
	private Rect src, dst;

	/**
	 * The ball starts at x 52, resting on the bottom edge (view height minus bitmap height), and
	 * is drawn as a square one eighth of the view height wide.
	 */
	public Ball(FastPipesGame gv, Bitmap bp) {
		gameview = gv;
		bmp = bp;

		frame = 0;
		columns = 5;

		x = 52;
		y = gameview.getHeight() - bmp.getHeight();
		xVel = 0;
		yVel = 0;
		gravity = 1;
		hold = false;
		thrown = false;
		show_velocity = false;

		dst = new Rect(x, y, x + gameview.getHeight() / 4 / 2, y
				+ gameview.getHeight() / 4 / 2);
		src = new Rect(bmp.getWidth() / columns * frame, 0,
				(bmp.getWidth() / columns * frame) + bmp.getWidth() / columns,
				bmp.getHeight());
	}
	
	public void reset(Rect r) {
		xVel = 0;
		yVel = 0;
		
		// Centres the ball using r's width and height alone, not its offsets; with the straight
		// pipe rect from the game view, y ends at a quarter of the view height. Zero gravity and
		// thrown set to true keep it parked and make hold() refuse it.
		x = (r.right-r.left)/2 - bmp.getWidth() / columns /2;
		y = (r.bottom-r.top)/2;
		
		gravity = 0;
		
		thrown = true;
		show_velocity = false;
	}	
	/**
	 * Clearing thrown makes the ball grabbable, and the game view uses that flag to tell when to
	 * launch the next ball.
	 */
	public void start(){
		gravity = 1;
		yVel = 80;
		
		thrown = false;
	}

	/**
	 * Measures from the bottom centre of the current frame to the touch point, so a touch counts
	 * as a hit within three bitmap heights.
	 */
	public boolean isCollition(float x2, float y2) {
		return distance(x + bmp.getWidth() / columns / 2, y + bmp.getHeight(),
				(int) x2, (int) y2) < bmp.getHeight() * 3;
	}

	public double distance(int x1, int y1, int x2, int y2) {
		return Math.sqrt(Math.pow(x2 - x1, 2)
				+ Math.pow(y2 - y1, 2));
	}

	public void hold() {
		if (!thrown)
			hold = true;
	}

	public void drop() {
		hold = false;
	}
	public boolean is_held() {
		return hold;
	}

	public boolean is_thrown() {
		return thrown;
	}

	/**
	 * Left of three quarters of the width the ball follows the finger; past that line it is let go
	 * as a throw with the tracker's velocity. For example, on an 800 pixel wide view the line is
	 * at x 600.
	 */
	public void drag(int X, int Y, float xvel, float yvel) {
		if (X < gameview.getWidth() / 4 * 3) {
			x = X - bmp.getHeight()/2;
			y = Y - bmp.getHeight()/2;			
		}
		else {
			drop();
			input(xvel, yvel);
		}
	}

	public void input(float xvel, float yvel) {
		// The cast applies before the division, so pixels per second become whole units: -2599.9
		// becomes -2599 and then -25.
		xVel = (int) xvel / 100;
		yVel = (int) yvel / 100;
		
		thrown = true;
		show_velocity = true;
	}

	/**
	 * Each edge clamps the position and halves both speeds with integer division, flipping the
	 * component that points across the edge: an xVel of -7 at the left edge becomes 3. On the
	 * floor, a ball that was never thrown stops dead.
	 */
	private boolean out_of_bonds() {
		if (x < 0) {
			xVel = (xVel / 2) * -1;
			yVel = yVel / 2;
			x = 0;
		}
		if (x + bmp.getWidth() / columns > gameview.getWidth()) {
			xVel = (xVel / 2) * -1;
			yVel = yVel / 2;
			x = gameview.getWidth() - bmp.getWidth() / columns;
		}
		if (y < 0) {
			xVel = xVel / 2;
			yVel = (yVel / 2) * -1;
			y = 0;

			frame = 0;
		}
		if (y + bmp.getHeight() > gameview.getHeight()) {

			if (thrown) {
				xVel = xVel / 2;
				yVel = (yVel / 2) * -1;
			} else {
				xVel = 0;
				yVel = 0;
			}

			frame = 0;

			y = gameview.getHeight() - bmp.getHeight();
		}

		return false;
	}

	/**
	 * Picks the point of r nearest the ball's centre, component by component, and reports a hit
	 * when that point is less than half a bitmap height from the centre.
	 */
	private boolean rect_collition(Rect r) {
		int cx;
		int cy;

		if (x + bmp.getWidth() / columns / 2 < r.left)
			cx = r.left;
		else if (x > r.right)
			cx = r.right;
		else
			cx = x + bmp.getWidth() / columns / 2;

		if (y + bmp.getHeight() / 2 < r.top)
			cy = r.top;
		else if (y > r.bottom)
			cy = r.bottom;
		else
			cy = y + bmp.getHeight() / 2;

		return distance(x + bmp.getWidth() / columns / 2, y + bmp.getHeight()
				/ 2, cx, cy) < bmp.getHeight() / 2;
	}

	public int update(Pipe[] pipes, float delta) {

		// Gravity moves y directly each frame instead of adding to the velocity, and a held ball
		// skips it.
		if (!hold) {
			y += gravity;
		}
		
		int max_xvel = 100;
		int max_yvel = 100;
		if (xVel > max_xvel)
			xVel = max_xvel;
		else if (xVel < -max_xvel)
			xVel = -max_xvel;
		if (yVel > max_yvel)
			yVel = max_yvel;
		else if (yVel < -max_yvel)
			yVel = -max_yvel;

		// Speeds are in pixels per 100 ms of delta. With yVel 80 and delta 42, y gains 33.6, which
		// the compound assignment truncates to 33.
		x += xVel * (delta / 100);
		y += yVel * (delta / 100);

		for (int i = 0; i < pipes.length; ++i) {
			if (pipes[i].is_open()) {

				if (rect_collition(pipes[i].get_top())) {
					// A centre right of the rim's left edge means the ball struck the rim's upper
					// or lower face. y minus yVel stands in for the previous height and picks
					// which side to push it to, then the vertical speed is halved and flipped.
					// Otherwise it struck the rim's front and is pushed left of it.
					if (x + bmp.getWidth() / columns / 2 > pipes[i].get_top().left) {
						if(y-yVel > pipes[i].get_top().bottom)
							y = pipes[i].get_top().bottom+1;
						else if(y-yVel < pipes[i].get_top().top)
							y = pipes[i].get_top().top-bmp.getHeight()-1;
						xVel = xVel / 2;
						yVel = (yVel / 2) * -1;
					} else if (x + bmp.getWidth() / columns / 2 < pipes[i].get_top().left) {
						x = pipes[i].get_top().left - bmp.getWidth() / columns - 1;
						xVel = (xVel / 2) * -1;
						yVel = yVel / 2;
					}
				}
				if (rect_collition(pipes[i].get_bottom())) {
					if (x + bmp.getWidth() / columns / 2 > pipes[i].get_bottom().left) {
						if(y-yVel > pipes[i].get_bottom().bottom)
							y = pipes[i].get_bottom().bottom+1;
						else if(y-yVel < pipes[i].get_bottom().top)
							y = pipes[i].get_bottom().top-bmp.getHeight()-1;
						xVel = xVel / 2;
						yVel = (yVel / 2) * -1;
					} else if (x + bmp.getWidth() / columns / 2 < pipes[i].get_bottom().left) {
						x = pipes[i].get_bottom().left - bmp.getWidth() / columns - 1;
						xVel = (xVel / 2) * -1;
						yVel = yVel / 2;
					}
				}
				// Scores only when the whole ball lies between the two rims and its left edge is
				// past the rims' left edge; the early return skips the remaining pipes.
				if (y > pipes[i].get_top().bottom
						&& y + bmp.getHeight() < pipes[i].get_bottom().top
						&& x > pipes[i].get_top().left) {
					return 1;
				}
			} else {
				// A closed pipe is a solid block from the top rim to the bottom rim, which turns
				// the ball back to the left.
				Rect r = new Rect(pipes[i].get_top().left,pipes[i].get_top().top,pipes[i].get_bottom().right,pipes[i].get_bottom().bottom);
				if (rect_collition(r)) {
					x = r.left - bmp.getWidth() / columns - 1;
					xVel = (xVel / 2) * -1;
					yVel = yVel / 2;
				}
			}
		}

		if (out_of_bonds()) {return 2;}
		else if (xVel > 0) {
			// The frame steps forward or back with the horizontal direction and wraps within 0 to
			// columns minus 1.
			frame++;

			if (frame >= columns) {
				frame = 0;
			}
		} else if (xVel < 0) {
			frame--;

			if (frame < 0) {
				frame = columns - 1;
			}
		}

		return 0;
	}

	public void show(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setTextSize(50);

		// The rects are rebuilt from the current position and frame, and a ball past four fifths
		// of the width is not drawn.
		dst = new Rect(x, y, x + gameview.getHeight() / 4 / 2, y
				+ gameview.getHeight() / 4 / 2);
		src = new Rect(bmp.getWidth() / columns * frame, 0,
				(bmp.getWidth() / columns * frame) + bmp.getWidth() / columns,
				bmp.getHeight());

		if (x < gameview.getWidth() / 5 * 4)
			canvas.drawBitmap(bmp, src, dst, null);
	}

}
