package c.jamshidi.fastpipes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher Activity: shows the game and, over it, the menu that FastPipesGame reveals when a game
 * ends.
 */
public class GameActivity extends Activity {
	private FastPipesGame game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		game = findViewById(R.id.game);
	}

	@Override
	protected void onPause() {
		super.onPause();
		game.pause();
	}

	// ------MENU-EVENTS-----------------------
	public void play(View v) {
		findViewById(R.id.menu).setVisibility(View.GONE);
		game.start();
	}

	// The buttons' tags hold the ball index and the period in ms.
	public void chooseBall(View v) {
		game.set_ball(Integer.parseInt((String) v.getTag()));
	}

	public void chooseOpenTime(View v) {
		game.set_openTime(Integer.parseInt((String) v.getTag()));
	}
}
