/*
 * Stand-in for the device's display, which belongs to the host, not to this project. Robolectric's
 * own SurfaceView holder returns no Canvas, so GameLoopThread could not draw on it. This shadow of
 * SurfaceView hands out a holder that draws each frame on a Bitmap of the view's size and keeps the
 * last posted frame. The window's surfaceCreated and surfaceDestroyed calls are made by Launch.
 */
package c.jamshidi.fastpipes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	public class Screen extends FakeSurfaceHolder {
		private Bitmap drawing, shown;
		private int posted;

		@Override
		public Canvas lockCanvas() {
			if (drawing == null)
				drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(),
						Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		// The drawn frame is shown and the one shown before becomes the next to draw on.
		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			Bitmap b = shown;
			shown = drawing;
			drawing = b;
			posted++;
		}

		/** How many frames have been posted. */
		public synchronized int posted() {
			return posted;
		}

		/** A copy of the last posted frame, or null before the first. */
		public synchronized Bitmap frame() {
			return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
