/*
 * Opens the Finish results screen through Robolectric with the same two string extras, score and
 * mode, that a finished round sends. It then checks what the screen shows and what its buttons
 * start. Each open runs the create-to-resume lifecycle on a new activity, and several opens in one
 * test share the stored high scores. Clicks go through performClick, and the started intents are
 * read back from the activity's shadow.
 */
package com.peltenor.bomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.metaps.Exchanger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The results screen, opened as the game screens open it. */
@RunWith(RobolectricTestRunner.class)
public class FinishTest {

	@Test
	public void showsTheScoreAndKeepsAHighScorePerMode() {
		Finish finish = open("5", "ARCADE");
		assertEquals("ARCADE MODE", text(finish, R.id.ModeName));
		assertEquals("5", text(finish, R.id.scoreText));
		assertEquals("High Score: 5", text(finish, R.id.highScoreText));
		// Arcade 5 then 3 keeps 5, and classic starts its own record at 3, so the best score is
		// kept per mode and a lower one never replaces it; a later arcade 4 still shows 5.
		assertEquals("High Score: 5", text(open("3", "ARCADE"), R.id.highScoreText));
		finish = open("3", "CLASSIC");
		assertEquals("CLASSIC MODE", text(finish, R.id.ModeName));
		assertEquals("High Score: 3", text(finish, R.id.highScoreText));
		assertEquals("High Score: 3", text(open("2", "CLASSIC"), R.id.highScoreText));
		assertEquals("High Score: 5", text(open("4", "ARCADE"), R.id.highScoreText));
	}

	@Test
	public void shareSendsTheScoreAndMode() {
		for (String mode : new String[] {"ARCADE", "CLASSIC"}) {
			Finish finish = open("12", mode);
			finish.findViewById(R.id.shareButton).performClick();
			Intent chooser = shadowOf(finish).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			String text = send.getStringExtra(Intent.EXTRA_TEXT);
			// startsWith leaves room for more text after the sentence, and the mode word is title
			// case, unlike the all-caps extra.
			assertTrue(text, text.startsWith("I scored 12 in Bomber " + (mode.equals("ARCADE") ? "Arcade" : "Classic") + " mode."));
		}
	}

	@Test
	public void playAgainOpensTheSameMode() {
		for (String mode : new String[] {"ARCADE", "CLASSIC"}) {
			Finish finish = open("1", mode);
			finish.findViewById(R.id.playButton).performClick();
			Class<?> game = mode.equals("ARCADE") ? ArcadeActivity.class : BombGrid.class;
			// Classic replays in BombGrid and arcade in ArcadeActivity, and the results screen
			// finishes itself as it goes.
			assertEquals(game.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
			assertTrue(finish.isFinishing());
		}
	}

	@Test
	public void leaderboardsSignInThenOpenAndSubmitHighScores() {
		// The stub's map is static, so it is emptied before submissions are counted.
		Games.Leaderboards.SCORES.clear();
		Finish finish = open("7", "ARCADE");
		ShadowActivity results = shadowOf(finish);
		finish.findViewById(R.id.leaderButton).performClick();
		// The first click only signs in: the stub's sign-in calls back at once, yet nothing opens
		// and nothing is submitted until the second click.
		assertNull(results.getNextStartedActivityForResult());
		assertTrue(Games.Leaderboards.SCORES.isEmpty());
		finish.findViewById(R.id.leaderButton).performClick();
		assertEquals(1919, results.getNextStartedActivityForResult().requestCode);
		assertEquals(Long.valueOf(7), Games.Leaderboards.SCORES.get("YOUR_ARCADE_LEADERBOARD_ID"));
		// No classic round was opened in this test, so its high score is 0 and is kept off the
		// board.
		assertFalse("a classic high score of 0 is not sent", Games.Leaderboards.SCORES.containsKey("YOUR_CLASSIC_LEADERBOARD_ID"));
	}

	@Test
	public void loadsTheAdAndThePrelude() {
		Finish finish = open("1", "CLASSIC");
		// The stub shows "Ad" only after loadAd, so this proves the screen loads the banner during
		// setup.
		assertEquals("Ad", ((AdView) finish.findViewById(R.id.adView)).getText().toString());
		// The stub records the prelude only after start has set an app id, so the screen starts
		// the exchanger before asking with itself.
		assertSame(finish, Exchanger.prelude);
	}

	private static Finish open(String score, String mode) {
		Intent intent = new Intent().putExtra("score", score).putExtra("mode", mode);
		return Robolectric.buildActivity(Finish.class, intent).setup().get();
	}

	private static String text(Finish finish, int id) {
		return ((TextView) finish.findViewById(id)).getText().toString();
	}
}
