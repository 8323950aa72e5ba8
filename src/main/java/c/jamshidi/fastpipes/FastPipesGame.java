/*
 * SurfaceView that runs the game. The player flings balls into whichever of four pipes is open,
 * scoring when one lands inside. GameLoopThread calls onDraw about 24 times a second, and onDraw
 * calls update first, so the state moves on once per drawn frame. update and onTouchEvent are
 * synchronized on the view, so a touch never interleaves with a frame's changes. A round starts
 * with a three second countdown, then reopens a pipe every openTime milliseconds. It pauses and
 * shows the menu views when the interval after an opening passes without a score. The high score
 * is kept as decimal text in a private app file.
 */
package c.jamshidi.fastpipes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class FastPipesGame extends SurfaceView implements SurfaceHolder.Callback{
	private GameLoopThread gameLoopThread;
	private SurfaceHolder holder;
	/**
	 * While false, the next update rebuilds every ball and pipe from the current view size.
	 */
	private boolean initialized = false;
	private Activity gameActivity;
	private Context cx;
	private Paint paint = new Paint();
	private Rect background, src, menu, menusrc, floor, pipe, pip;
	private VelocityTracker vel;
	private Ball[] balls = new Ball[4];
	private Pipe[] pipes = new Pipe[4];
	private Random rand;
	/**
	 * bal selects the ball bitmap (0 fotball, 1 basketball, 2 baseball), current_ball indexes the
	 * ball in play, and previousPipe is the pipe opened last.
	 */
	private int bal, score, previousPipe, high_score, current_ball;
	/**
	 * miss is set when a pipe opens and cleared by a score; countdown blocks grabbing and all game
	 * logic.
	 */
	private boolean miss, pause, countdown;
	private long deltatime, starttime, currentTime, lastUpdateTime, countdownStart;
	private int openTime;
	private float delta;
	private String FILENAME;
	private Bitmap fotball;
	private Bitmap basketball;
	private Bitmap baseball;
	private Bitmap lw;
	private Bitmap up;
	private Bitmap ld;
	private Bitmap bg;
	private Bitmap mbg;
	private Bitmap ls;
	private Bitmap us;
	private Bitmap p;

	public FastPipesGame(Context context, AttributeSet attrs) {
		super(context, attrs);

		getHolder().addCallback(this);
		gameLoopThread = new GameLoopThread(this);
		cx = context;
		gameActivity = (Activity) context;
		FILENAME = "FastPipesHighScore";
		vel = VelocityTracker.obtain();
		rand = new Random();

		// initializing values
		bal = 0;
		score = 0;
		high_score = 0;
		miss = false;
		pause = false;
		countdown = true;
		starttime = System.currentTimeMillis();
		openTime = 1000;
		//--------------- Bitmaps -----------------
		fotball = BitmapFactory.decodeResource(getResources(),
				R.drawable.fotball);
		basketball = BitmapFactory.decodeResource(getResources(),
				R.drawable.basketball);
		baseball = BitmapFactory.decodeResource(getResources(),
				R.drawable.baseball);
		lw = BitmapFactory.decodeResource(getResources(), R.drawable.lowerpipe);
		up = BitmapFactory.decodeResource(getResources(), R.drawable.upperpipe);
		ld = BitmapFactory.decodeResource(getResources(), R.drawable.lids0);
		ls = BitmapFactory.decodeResource(getResources(),
				R.drawable.lowerstraight);
		us = BitmapFactory.decodeResource(getResources(),
				R.drawable.upperstraight);
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		mbg = BitmapFactory.decodeResource(getResources(), R.drawable.menybg);
		p = BitmapFactory.decodeResource(getResources(), R.drawable.play);
		
		//---------- Reading Highscore ---------------
		String ret = "";
		// Joins every line of the file; on a first run the file is missing, ret stays empty, and
		// the high score stays 0.
		try {
			InputStream inputStream = context.openFileInput(FILENAME);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		if (!ret.isEmpty())
			high_score = Integer.parseInt(ret);
	}

	// ------SURFACE EVENTS---------------------

	@Override
	public void surfaceChanged(SurfaceHolder ha, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder ha) {
		// A Thread runs only once, so a surface created again gets a new loop.
		if (gameLoopThread.getState() == Thread.State.TERMINATED)
			gameLoopThread = new GameLoopThread(this);
		gameLoopThread.setRunning(true);
		gameLoopThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder ha) {
		// Stops the loop, then joins until the thread has ended, retrying when interrupted, so no
		// frame is drawn after the surface is gone.
		boolean retry = true;
		gameLoopThread.setRunning(false);
		while (retry) {
			try {
				gameLoopThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	// ------END SURFACE EVENTS----------------

	//--------- Getters and Setters -----------
	public int get_highscore() {
		return high_score;
	}
	public void set_ball(int b) {
		bal = b;
	}
	public boolean is_paused() {
		return pause;
	}
	public void pause() {
		pause = true;
	}
	/**
	 * Clearing initialized makes the next update start a fresh round.
	 */
	public void start() {
		pause = false;
		initialized = false;
	}

	/**
	 * Called from update rather than the constructor, once the view has a size, because the rects,
	 * balls and pipes all derive from getWidth and getHeight.
	 */
	public boolean initialize() {
		pause = false;
		miss = false;
		countdown = true;
		score = 0;
				
		// background
		background = new Rect(0, 0, getWidth(), getHeight());
		src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
		
		// straight pipe
		pipe = new Rect(0, us.getHeight() - getHeight() / 2, us.getWidth(),
				us.getHeight());
		pip = new Rect(0, 0, us.getWidth(), getHeight() / 2);
		
		//floor
		floor = new Rect(getWidth() / 3, (int) (getHeight() * 0.95),
				getWidth(), getHeight());

		current_ball = 0;
		// Every ball gets the chosen bitmap; all but the first are parked in the straight pipe,
		// and the first is launched.
		for (int i = 0; i < balls.length; ++i) {
			switch (bal) {
			case 0:
				balls[i] = new Ball(this, fotball);
				break;
			case 1:
				balls[i] = new Ball(this, basketball);
				break;
			case 2:
				balls[i] = new Ball(this, baseball);
				break;
			}
			
			if (i != current_ball)
				balls[i].reset(pipe);
		}
		balls[current_ball].start();
		for (int i = 0; i < pipes.length; ++i)
			pipes[i] = new Pipe(this, lw, up, ld, i);
		return true;
	}
	
	// Checks if all pipes are closed?
	public boolean all_closed(Pipe[] pipes) {
		for (int i = 0; i < pipes.length; ++i)
			if (pipes[i].is_open())
				return false;

		return true;
	}

	// ------SWIPE-EVENTS----------------------
	public void set_openTime(int ot) {
		openTime = ot;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent ev) {
		// Any ball close enough to the touch becomes held, so one touch can grab several, but only
		// once the countdown has ended.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (pause == false) {
				// find balls that can be smashed
				if (countdown == false)
					for (int i = 0; i < balls.length; ++i)
						if (balls[i].isCollition(ev.getX(), ev.getY()))
							balls[i].hold();
				}

			break;
		case MotionEvent.ACTION_MOVE:
			if (pause == false) {
				vel.addMovement(ev);

				// move confirmd ball along
				for (int i = 0; i < balls.length; ++i)
					if (balls[i].is_held()) {
						// The 1000 ms unit yields pixels per second, which Ball.input divides by
						// 100.
						vel.computeCurrentVelocity(1000);
						balls[i].drag((int) ev.getX(), (int) ev.getY(),
								vel.getXVelocity(), vel.getYVelocity());
					}
			}

			break;
		case MotionEvent.ACTION_UP:
			if (pause == false) {
				// Held balls are thrown with the release velocity, and every ball is let go.
				vel.computeCurrentVelocity(1000);
				// drop balls and throw the held ones
				for (int i = 0; i < balls.length; ++i) {
					if (balls[i].is_held())
						balls[i].input(vel.getXVelocity(), vel.getYVelocity());
					balls[i].drop();
				}
			}
			break;
		}
		return true;
	}

	// ---------UPDATE-EVENT-------------------
	public synchronized void update() {
		//if we haven't yet initialized
		if (initialized == false) {
			// Setting countdownStart here starts the three seconds when the round is built.
			countdownStart = System.currentTimeMillis();
			initialized = initialize();
		}
		
		//if game is running
		if (pause == false) {
			
			//countdown
			if(System.currentTimeMillis() - countdownStart >= 3000)
				countdown = false;
			
			// Real milliseconds since the previous update, which Ball uses to scale movement. Kept
			// through the countdown, so the first moving frame does not take the whole clock.
			currentTime = System.currentTimeMillis();
			delta = (int) (currentTime - lastUpdateTime);
			lastUpdateTime = currentTime;
			
			if(countdown == false){
				//see if current ball is thrown. if true set next ball.
				if (balls[current_ball].is_thrown()) {
					// Once the ball in play is thrown, the next one in ring order launches, with
					// index 3 wrapping to 0.
					current_ball++;
					if (current_ball >= balls.length)
						current_ball = 0;
					balls[current_ball].start();
				}
	
				deltatime = System.currentTimeMillis() - starttime;
				
				//open a pipe shifted by 1 or 2 from the previously opened one
				if (deltatime > openTime) {
					// Each interval remembers the open pipe, closes all of them, and opens the
					// pipe one or two rows further on. For example, from 3 plus 2 the index wraps
					// to 1. If the last opening saw no score, the game pauses.
					for (int i = 0; i < pipes.length; ++i) {
						if (pipes[i].is_open())
							previousPipe = i;
						pipes[i].close();
					}
					if (all_closed(pipes)) {
						if (miss) pause = true;
						miss = true;
	
						previousPipe += rand.nextInt(2) + 1;
						if (previousPipe >= pipes.length) {
							previousPipe -= pipes.length;
						}
						pipes[previousPipe].open();
					}
					starttime = System.currentTimeMillis();
					deltatime -= openTime;
				}
	
				//update all balls and pipes
				for (int i = 0; i < balls.length; ++i) {
					// A result of 1 means a score and 2 means out of bounds; both park the ball
					// again.
					int hit = balls[i].update(pipes, delta);
					if (hit == 1) {
						score += 1;
						miss = false;
						if (score > high_score) {
							high_score = score;
							// Save the highscore
							try {
								FileOutputStream fos = cx.openFileOutput(
										FILENAME, Context.MODE_PRIVATE);
								// Overwrites the file with the number as text, which the
								// constructor reads back.
								fos.write(Integer.toString(high_score).getBytes());
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						balls[i].reset(pipe);
					} else if (hit == 2) balls[i].reset(pipe);
				}
				for (int i = 0; i < pipes.length; ++i)
					pipes[i].update();
			}
		}
	}

	// ---------DRAW-EVENT----------------------
	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		update();

		// background
		paint.setColor(Color.WHITE);
		canvas.drawRect(background, paint);

		if(countdown){
			paint.setTextSize(400);
	
			paint.setColor(Color.argb(255, 34, 157, 103));
			// Shows 3 minus the whole seconds elapsed: at 1.4 s the digit is 2.
			canvas.drawText("" + (3 - (System.currentTimeMillis() - countdownStart) / 1000), (getWidth() / 2) - 200, getHeight() / 2, paint);
		}

		// draw straight pipe under
		canvas.drawBitmap(ls, pipe, pip, null);
		// closing pipes shown
		for (int i = 0; i < pipes.length; ++i)
			pipes[i].preshow(canvas);

		// draw balls
		for (int i = 0; i < balls.length; ++i) {
			balls[i].show(canvas);
		}

		// draw pipes
		for (int i = 0; i < pipes.length; ++i)
			pipes[i].show(canvas);

		// straight pipe above
		canvas.drawBitmap(us, pipe, pip, null);

		// score
		paint.setColor(Color.BLACK);
		paint.setTextSize(150);
		
		// The score stays red until it reaches the high score.
		if(score < high_score)
			paint.setColor(Color.RED);
		else
			paint.setColor(Color.BLACK);			
		canvas.drawText(" " + score, getWidth() / 7, 155, paint);

		paint.setTextSize(25);
		
		// on game Pause Menu Events
		if(pause == true){
			 // The menu views are changed on the UI thread because onDraw runs on the game loop
			 // thread; this is posted again each frame while paused.
			 gameActivity.runOnUiThread(new Runnable() {
			     public void run() {
			    	 // A game started since this was posted keeps the menu hidden.
			    	 if (pause == false) return;
			    	 gameActivity.findViewById(R.id.menu).setVisibility(VISIBLE);
			    	 ((TextView) gameActivity.findViewById(R.id.score)).setText(" "+score);
			    	
			    	 ((TextView) gameActivity.findViewById(R.id.highScore)).setText(" "+high_score);
			     }
			});
		}

	}
}
