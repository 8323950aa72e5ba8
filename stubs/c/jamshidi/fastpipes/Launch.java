/*
 * The host's start: launches GameActivity under Robolectric as the launcher would, makes its window
 * create the game's surface on ShadowScreen, lets the real GameLoopThread draw for a few seconds and
 * writes what the screen shows to target/screen.png. Run it with the README's start command; the
 * tests call its helpers to join the app the same way.
 */
package c.jamshidi.fastpipes;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreen.class)
public class Launch {
	@Test
	public void start() throws Exception {
		ActivityController<GameActivity> app = open();
		run(2000);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen(app.get()).frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		surfaceDestroyed(app.get());
	}

	/** Starts GameActivity and creates its surface, which starts the game loop. */
	public static ActivityController<GameActivity> open() {
		ActivityController<GameActivity> app = Robolectric.buildActivity(GameActivity.class).setup();
		surfaceCreated(app.get());
		return app;
	}

	public static FastPipesGame game(GameActivity activity) {
		return activity.findViewById(R.id.game);
	}

	public static ShadowScreen.Screen screen(GameActivity activity) {
		return (ShadowScreen.Screen) game(activity).getHolder();
	}

	public static void surfaceCreated(GameActivity activity) {
		ShadowScreen.Screen holder = screen(activity);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	public static void surfaceDestroyed(GameActivity activity) {
		ShadowScreen.Screen holder = screen(activity);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
	}

	/** Lets the loop run for ms milliseconds of real time, running what it posts to the UI thread. */
	public static void run(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
