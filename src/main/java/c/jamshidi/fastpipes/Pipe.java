/*
 * One of four pipe rows in the right quarter of the view, each in a horizontal strip one quarter
 * of the view height tall. open and close set the lid's animation direction, and update, called
 * once per frame, steps the lid and sets the open flag once the lid has fully opened. close clears
 * the flag at once. top and bottom are thin 10 pixel rims that Ball collides with, and the gap
 * between them is where a ball scores. preshow draws the lower bitmap and lid beneath the balls,
 * and show draws the upper bitmap above them.
 */
package c.jamshidi.fastpipes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Pipe {
	private FastPipesGame gameview;
	private Bitmap lower, upper, lid;
	private int x, y, frame, animationspeed, columns;
	private boolean open;
	private Rect src, dst, top, bottom;

	public Pipe(FastPipesGame gv, Bitmap lw, Bitmap up, Bitmap ld, int i) {
		gameview = gv;

		lower = lw;
		upper = up;
		lid = ld;
		
		// On an 800 by 1200 view, pipe 2 sits at x 600 and y 600.
		x = (gameview.getWidth() / 4) * 3;
		y = (gameview.getHeight() / 4 * i);
		
		frame = 0;
		animationspeed = 0;
		columns = 6;
		dst = new Rect(x, y, lid.getWidth() / columns, lid.getHeight());
		src = new Rect(lid.getWidth() / columns * frame, 0,
				(lid.getWidth() / columns * frame) + lid.getWidth() / columns,
				lid.getHeight());

		// The rims run from 60 pixels right of x to x plus a quarter of the width. In that example
		// the top rim covers y 600 to 610 and the bottom rim y 890 to 900.
		top = new Rect(x + 60, y, x
				+ (gameview.getWidth() / 4), y + 10);
		bottom = new Rect(x + 60, y + (gameview.getHeight() / 4) - 10, x
				+ (gameview.getWidth() / 4), y + (gameview.getHeight() / 4));
		open = false;
	}

	public void open() {
		animationspeed = 1;
	}

	public void close() {
		open = false;
		animationspeed = -1;
	}

	public boolean is_open() {
		return open;
	}

	public Rect get_top() {
		return top;
	}

	public Rect get_bottom() {
		return bottom;
	}

	public void update() {
		// Opening from frame 0 reaches 6 after six updates, which clamps to 5 and marks the pipe
		// open; closing clamps at 0.
		frame += animationspeed;
		if (frame >= columns) {
			open = true;
			frame = columns - 1;
			animationspeed = 0;
		}
		if (frame < 0) {
			open = false;
			frame = 0;
			animationspeed = 0;
		}

	}
	public void preshow(Canvas canvas) {
		dst = new Rect(x, y, (x + lower.getWidth()), y + gameview.getHeight()/4);
		src = new Rect(0, 0, lower.getWidth(),
				lower.getHeight());
		
		canvas.drawBitmap(lower, src, dst, null);
		
	    if(frame<columns){
			dst = new Rect(x-lid.getWidth()/columns/2,y,x+lid.getWidth()/columns/2,y+gameview.getHeight()/4);
			src = new Rect(lid.getWidth()/columns*frame, 0, lid.getWidth()/columns*frame+lid.getWidth()/columns, lid.getHeight());
			canvas.drawBitmap(lid, src, dst, null);
	    }
	}

	public void show(Canvas canvas) {
		dst = new Rect(x, y, (x + upper.getWidth()), y + gameview.getHeight()/4);
		src = new Rect(0, 0, upper.getWidth(),
				upper.getHeight());	
		
			canvas.drawBitmap(upper, src, dst, null);
		if(frame>columns){
			dst = new Rect(x-lid.getWidth()/columns/2,y,x+lid.getWidth()/columns/2,y+gameview.getHeight()/4);
			src = new Rect(lid.getWidth()/columns*frame, 0, lid.getWidth()/columns*frame+lid.getWidth()/columns, lid.getHeight());
			canvas.drawBitmap(lid, src, dst, null);
		}
	}

}
