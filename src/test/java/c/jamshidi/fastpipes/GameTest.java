/*
 * Runs GameActivity under Robolectric with the ShadowScreen shadow and checks both what a player
 * sees and the rules of Ball and Pipe. Play tests open the app through Launch so the game loop
 * draws in real time. Wall-clock time is advanced with Launch.run or waitUntil, which also idle
 * the main looper so work posted to the UI thread runs. They touch the view with MotionEvents and
 * inspect pixels of the last posted frame or private fields read by reflection. Rule tests step
 * Ball and Pipe by hand with 100 ms ticks, so their numbers are exact.
 */
package c.jamshidi.fastpipes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The game as a player meets it: GameActivity on the stand-in screen, drawn by the real loop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreen.class)
public class GameTest {
	/**
	 * shows compares with ==, so only a pixel of exactly this ARGB value counts.
	 */
	static final int GREEN = Color.rgb(34, 157, 103), BLUE = Color.rgb(30, 90, 200),
			ORANGE = Color.rgb(232, 115, 30), RED_LID = Color.rgb(220, 40, 40);
	/**
	 * With no rows, Ball.update meets only walls, ceiling and floor; the right wall is then at x
	 * 1180.
	 */
	static final Pipe[] NO_ROWS = {};

	/**
	 * Left null by tests that never call open, which close checks for.
	 */
	private ActivityController<GameActivity> app;
	private FastPipesGame game;

	@After
	public void close() {
		if (app != null)
			Launch.surfaceDestroyed(app.get());
	}

	private void open() {
		app = Launch.open();
		game = Launch.game(app.get());
	}

	/**
	 * Without input the game pauses itself within 8 s; the extra 100 ms lets the menu and score
	 * texts posted to the UI thread be applied.
	 */
	private void gameOver() throws Exception {
		open();
		waitUntil(game::is_paused, 8000);
		Launch.run(100);
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses; a missing field
	 * fails the test as an AssertionError.
	 */
	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Ball ball(int i) {
		return ((Ball[]) get(game, "balls"))[i];
	}

	/**
	 * Order is x, y, xVel, yVel, matching the arrays the rule tests compare against.
	 */
	static int[] state(Ball b) {
		return new int[] { (int) get(b, "x"), (int) get(b, "y"), (int) get(b, "xVel"), (int) get(b, "yVel") };
	}

	/**
	 * Returns the index of the first non-null open pipe, or -1 when every row is closed.
	 */
	private int openRow() {
		Pipe[] pipes = (Pipe[]) get(game, "pipes");
		for (int i = 0; i < pipes.length; ++i)
			if (pipes[i] != null && pipes[i].is_open())
				return i;
		return -1;
	}

	/**
	 * Down time is always 0; the time argument becomes the event time, so callers pass increasing
	 * times in ms.
	 */
	private void touch(int action, int x, int y, long time) {
		game.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/** Clicks as a player does: what the loop posted to the UI thread has run before. */
	private void click(View v) {
		shadowOf(Looper.getMainLooper()).idle();
		v.performClick();
	}

	/**
	 * Each Launch.run(10) sleeps 20 ms once, so the condition is polled about every 20 ms; it is
	 * checked before the deadline assert, so a condition that turns true at the end still passes.
	 */
	private void waitUntil(BooleanSupplier done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Launch.run(10);
		}
	}

	/** Whether the last frame has a pixel of that colour within the rectangle. */
	private boolean shows(int color, int left, int top, int right, int bottom) {
		// frame() gives a copy, so the loop can keep posting while the pixels are scanned; right
		// and bottom are exclusive, so (50, 220, 60, 230) is a 10 by 10 square.
		Bitmap frame = Launch.screen(app.get()).frame();
		for (int x = left; x < right; ++x)
			for (int y = top; y < bottom; ++y)
				if (frame.getPixel(x, y) == color)
					return true;
		return false;
	}

	private View view(int id) {
		return app.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	// ------PLAY------------------------------
	@Test
	public void launchDrawsCountdownFeederRowsAndScore() throws Exception {
		open();
		// The activity shows no action bar.
		assertNull(app.get().getActionBar());
		Launch.run(1000);
		assertTrue("countdown", shows(GREEN, 440, 100, 700, 360));
		assertTrue("parked ball", shows(BLUE, 50, 220, 60, 230));
		assertTrue("closed rows", shows(RED_LID, 950, 0, 970, 720));
		assertTrue("score", shows(Color.BLACK, 180, 40, 300, 155));
		assertEquals(View.GONE, view(R.id.menu).getVisibility());
	}

	@Test
	public void ballIsGrabbedOnlyAfterCountdownThenThrownAndNextDrops() throws Exception {
		open();
		// An open time of 100000 ms is far longer than the few seconds this test runs.
		game.set_openTime(100000);
		Launch.run(500);
		// A touch during the countdown must not take hold of the ball.
		touch(MotionEvent.ACTION_DOWN, 100, 660, 0);
		touch(MotionEvent.ACTION_MOVE, 500, 400, 20);
		assertFalse(ball(0).is_held());
		waitUntil(() -> !(boolean) get(game, "countdown"), 3000);
		Launch.run(100);
		touch(MotionEvent.ACTION_DOWN, 100, 660, 1000);
		touch(MotionEvent.ACTION_MOVE, 400, 400, 1020);
		touch(MotionEvent.ACTION_MOVE, 500, 400, 1040);
		// The held ball sits 50 px left of the finger: a finger at x 500 puts it at 450.
		assertEquals(450, state(ball(0))[0]);
		touch(MotionEvent.ACTION_UP, 500, 400, 1050);
		assertTrue(state(ball(0))[2] > 0);
		// Ball 1 reaching y 620, the floor rest height, shows the next ball dropped once ball 0
		// was thrown.
		waitUntil(() -> state(ball(1))[1] == 620, 2000);
		assertTrue(state(ball(0))[0] > 450);
	}

	@Test
	public void thrownBallBouncesOffWallAndClosedRows() throws Exception {
		open();
		game.set_openTime(100000);
		waitUntil(() -> !(boolean) get(game, "countdown"), 4000);
		Launch.run(100);
		touch(MotionEvent.ACTION_DOWN, 100, 660, 0);
		touch(MotionEvent.ACTION_MOVE, 500, 400, 10);
		// The finger moves back from 500 to 300 before release, so the throw goes left.
		touch(MotionEvent.ACTION_MOVE, 300, 400, 20);
		touch(MotionEvent.ACTION_UP, 300, 400, 30);
		// The speed across, each time it changes: thrown left, off the wall at half, off the rows at half.
		List<Integer> speeds = new ArrayList<>(Arrays.asList(0));
		for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end;) {
			Launch.run(10);
			int[] ball = state(ball(0));
			// x must stay between the left wall and the face of the closed rows.
			assertTrue("x " + ball[0], ball[0] >= 0 && ball[0] <= 920);
			if (ball[2] != speeds.get(speeds.size() - 1))
				speeds.add(ball[2]);
		}
		// Index 0 is the seed 0, so index 1 is the speed right after the throw.
		assertTrue(speeds.get(1) < 0);
		assertEquals(Arrays.asList(-100, 50, -25), speeds.subList(speeds.size() - 3, speeds.size()));
	}

	@Test
	public void rowsOpenInTurnOneOrTwoOn() throws Exception {
		open();
		waitUntil(() -> openRow() >= 0, 6000);
		int first = openRow();
		assertTrue(first == 1 || first == 2);
		waitUntil(game::is_paused, 3000);
		assertEquals(-1, openRow());
		Pipe[] pipes = (Pipe[]) get(game, "pipes");
		int next = 0;
		// The pipe whose animationspeed is 1 is taken as the row that opens next.
		while ((int) get(pipes[next], "animationspeed") != 1)
			++next;
		// Four rows wrap around: first 2 and next 0 give (0 - 2 + 4) % 4 = 2.
		int step = (next - first + 4) % 4;
		assertTrue(step == 1 || step == 2);
	}

	@Test
	public void ballThrownIntoOpenRowScoresAndBeatsHighScore() throws Exception {
		open();
		game.set_openTime(2000);
		waitUntil(() -> openRow() >= 0, 6000);
		// Rows are 180 px tall; y is the row's middle, e.g. row 2 gives 450.
		int y = openRow() * 180 + 90;
		touch(MotionEvent.ACTION_DOWN, 100, 660, 0);
		touch(MotionEvent.ACTION_MOVE, 800, y, 10);
		// The finger is carried past the row face with no ACTION_UP; the held ball goes in and
		// scores.
		touch(MotionEvent.ACTION_MOVE, 970, y, 20);
		waitUntil(() -> (int) get(game, "score") == 1, 1500);
		File saved = new File(app.get().getFilesDir(), "FastPipesHighScore");
		waitUntil(() -> saved.length() > 0, 1000);
		assertEquals("1", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void periodWithoutPointEndsGameWithMenu() throws Exception {
		gameOver();
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
		assertEquals(" 0", text(R.id.score));
		assertEquals(" 0", text(R.id.highScore));
	}

	@Test
	public void highScoreIsReadBackByNextLaunch() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE; the file is written before launch so the game reads 5 as
		// its high score.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("FastPipesHighScore", 0)) {
			out.write("5".getBytes());
		}
		gameOver();
		assertEquals(" 5", text(R.id.highScore));
		assertTrue("score below it is red", shows(Color.RED, 180, 40, 300, 155));
	}

	@Test
	public void playStartsNewGameWithCountdown() throws Exception {
		gameOver();
		click(view(R.id.play));
		assertEquals(View.GONE, view(R.id.menu).getVisibility());
		Launch.run(500);
		assertFalse(game.is_paused());
		assertTrue("countdown", shows(GREEN, 440, 100, 700, 360));
		assertEquals(View.GONE, view(R.id.menu).getVisibility());
	}

	@Test
	public void chosenBallIsTheNextGamesBall() throws Exception {
		gameOver();
		click(view(R.id.menu).findViewWithTag("1"));
		// Choosing ball 1 unchecks the football button.
		assertFalse("shown as chosen", ((CompoundButton) view(R.id.football)).isChecked());
		click(view(R.id.play));
		Launch.run(500);
		assertTrue(shows(ORANGE, 50, 220, 60, 230));
		// No blue remains anywhere in the feeder area, so the first ball is gone, not just
		// covered.
		assertFalse(shows(BLUE, 0, 180, 200, 720));
	}

	@Test
	public void chosenPeriodIsKeptByTheRows() throws Exception {
		gameOver();
		click(view(R.id.menu).findViewWithTag("2000"));
		click(view(R.id.play));
		waitUntil(() -> openRow() >= 0, 5000);
		long opened = System.currentTimeMillis();
		waitUntil(game::is_paused, 3000);
		// The 1300 ms bound leaves slack below the chosen 2000 ms for polling delays.
		assertTrue(System.currentTimeMillis() - opened > 1300);
	}

	@Test
	public void loopDrawsAgainAfterLeavingAndComingBack() throws Exception {
		open();
		Launch.run(300);
		app.pause();
		assertTrue(game.is_paused());
		// Leaving is mimicked by destroying the surface, cycling the activity, then creating the
		// surface again.
		Launch.surfaceDestroyed(app.get());
		app.stop().restart().resume();
		Launch.surfaceCreated(app.get());
		// The posted count rising afterwards shows the loop is drawing frames again.
		int before = Launch.screen(app.get()).posted();
		Launch.run(300);
		assertTrue(Launch.screen(app.get()).posted() > before);
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
	}

	// ------RULES-----------------------------
	private static FastPipesGame idleGame() {
		// The activity is set up without surfaceCreated, which Launch.open uses to start the loop,
		// so only these tests move the objects.
		return Launch.game(Robolectric.buildActivity(GameActivity.class).setup().get());
	}

	/** A ball at (x, y) moving (xVel, yVel) pixels per 100 ms. */
	private static Ball ballAt(FastPipesGame g, int x, int y, int xVel, int yVel) {
		Ball b = new Ball(g, BitmapFactory.decodeResource(g.getResources(), R.drawable.fotball));
		// Dragging to (x + 50, y + 50) places the ball's corner at (x, y).
		b.drag(x + 50, y + 50, 0, 0);
		// The input values are 100 times the per-100 ms speeds: -40 becomes -4000 and reads back
		// as xVel -40.
		b.input(xVel * 100, yVel * 100);
		return b;
	}

	@Test
	public void ballBouncesOffWallsCeilingAndFloorHalvingSpeed() {
		FastPipesGame g = idleGame();
		Ball b = ballAt(g, 10, 310, -40, 0);
		// From x 10 at -40 the ball would reach -30; it is clamped to 0 and bounces at half speed,
		// 20.
		b.update(NO_ROWS, 100);
		assertArrayEquals(new int[] { 0, 311, 20, 0 }, state(b));
		b = ballAt(g, 900, 310, 100, 0);
		// From 900 at 100 per tick it would pass 1000, 1100, 1200; the third tick clamps it to
		// 1180 and halves the speed to -50.
		for (int i = 0; i < 3; ++i)
			b.update(NO_ROWS, 100);
		assertArrayEquals(new int[] { 1180, 313, -50, 0 }, state(b));
		b = ballAt(g, 10, 10, 0, -40);
		b.update(NO_ROWS, 100);
		assertArrayEquals(new int[] { 10, 0, 0, 20 }, state(b));
		b = ballAt(g, 350, 610, 0, 40);
		b.update(NO_ROWS, 100);
		assertArrayEquals("a thrown ball bounces", new int[] { 350, 620, 0, -20 }, state(b));
		b = new Ball(g, BitmapFactory.decodeResource(g.getResources(), R.drawable.fotball));
		// start parks the ball at x 52 on the floor at rest.
		b.start();
		b.update(NO_ROWS, 100);
		assertArrayEquals("one not thrown rests", new int[] { 52, 620, 0, 0 }, state(b));
	}

	@Test
	public void closedRowBlocksWholeAndOpenRowsLipsBounceOrScore() {
		FastPipesGame g = idleGame();
		Bitmap lid = BitmapFactory.decodeResource(g.getResources(), R.drawable.lids0);
		Pipe[] closed = { new Pipe(g, lid, lid, lid, 1) }, open = { new Pipe(g, lid, lid, lid, 1) };
		// Six updates bring the lid to its last frame, the only frame at which the row counts as
		// open.
		open[0].open();
		for (int i = 0; i < 6; ++i)
			open[0].update();
		Ball b = ballAt(g, 900, 220, 100, 0);
		assertEquals(0, b.update(closed, 100));
		// Against the closed row the ball stops at x 919 and returns at half speed.
		assertArrayEquals("between the lips, blocked", new int[] { 919, 221, -50, 0 }, state(b));
		b = ballAt(g, 900, 220, 100, 0);
		assertEquals(0, b.update(open, 100));
		// The first tick brings the ball up to the lips; the second carries it in and returns 1.
		assertEquals("between the lips, scores", 1, b.update(open, 100));
		b = ballAt(g, 900, 135, 20, 0);
		b.update(open, 100);
		b.update(open, 100);
		assertArrayEquals("lip met from the left", new int[] { 919, 137, -10, 0 }, state(b));
		b = ballAt(g, 900, 0, 100, 0);
		b.update(open, 100);
		// Sends the ball down at 50 per tick toward the lip below it, where it is stopped at y 79
		// with half speed, -25.
		b.input(0, 5000);
		b.update(open, 100);
		b.update(open, 100);
		assertArrayEquals("lip met from above", new int[] { 1000, 79, 0, -25 }, state(b));
	}

	@Test
	public void rowIsOpenOnlyAtLastLidFrameAndClosesAtOnce() {
		FastPipesGame g = idleGame();
		Bitmap lid = BitmapFactory.decodeResource(g.getResources(), R.drawable.lids0);
		Pipe p = new Pipe(g, lid, lid, lid, 0);
		p.open();
		// Frames 1 to 5 are still closing lid frames.
		for (int frame = 1; frame < 6; ++frame) {
			p.update();
			assertFalse(p.is_open());
		}
		p.update();
		assertTrue(p.is_open());
		p.close();
		assertFalse(p.is_open());
	}
}
