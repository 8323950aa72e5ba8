/*
 * Background thread that repeatedly locks the view's canvas, lets the view update and draw into
 * it, and posts it. It then sleeps out the rest of a 41 ms frame (1000 / 24 in integer math), or
 * 10 ms if the frame overran. running is volatile, so setRunning(false) from the UI thread ends
 * the loop after the current frame.
 */
package c.jamshidi.fastpipes;

import android.annotation.SuppressLint;
import android.graphics.Canvas;

public class GameLoopThread extends Thread {
	private FastPipesGame view;
	private volatile boolean running = false;

	static final long FPS = 24;

	public GameLoopThread(FastPipesGame view) {
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@SuppressLint("WrongCall")
	@Override
	public void run() {
		long ticksPS = 1000 / FPS;
		long startTime;
		long sleepTime;
		while (running) {
			Canvas c = null;
			startTime = System.currentTimeMillis();
			try {
				c = view.getHolder().lockCanvas();
				synchronized (view.getHolder()) {
					view.onDraw(c);					
				}
			} finally {
				if (c != null) {
					view.getHolder().unlockCanvasAndPost(c);
				}
			}
			
			sleepTime = ticksPS-(System.currentTimeMillis() - startTime);			
			try {
				if(sleepTime > 0)
					sleep(sleepTime);
				else
					sleep(10);
				} catch (Exception e) {}
		}
	}
}
