/*
 * Drives both modes, BombGrid as classic and ArcadeActivity as arcade, through clicks and the main
 * looper's clock. Idling advances simulated time, so the posted ticks of the bomb loop run at
 * known moments. Boxes are found by resource name, and each box's state is read as the drawable it
 * was created from: black for idle, red for lit, blast for exploded. Most tests end their game
 * with back so that its loop stops.
 */
package com.peltenor.bomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rounds of both modes, run by the main looper's clock. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Classic comes first, then arcade, and the looping tests run the same checks on each.
	 */
	private static final List<Class<? extends Activity>> MODES = List.of(BombGrid.class, ArcadeActivity.class);

	/** The start: opens each launcher entry of the manifest as the home screen would. */
	@Test
	public void launcherOpensBothModesWithAnIdleGrid() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.peltenor.bomber");
		// Exactly two activities answer the launcher intent, one per mode, and each is built from
		// its manifest class name.
		List<ResolveInfo> entries = pm.queryIntentActivities(launcher, 0);
		assertEquals(2, entries.size());
		for (ResolveInfo entry : entries) {
			String name = entry.activityInfo.name;
			Activity game = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
					new Intent(launcher).setClassName("com.peltenor.bomber", name)).setup().get();
			int idle = showing(game, R.drawable.bomb_black).size();
			System.out.println(entry.loadLabel(pm) + " opens " + game.getClass().getSimpleName() + ": "
					+ idle + " idle bombs, score " + score(game));
			assertEquals(16, idle);
			assertEquals("0", score(game));
			if (game instanceof ArcadeActivity) {
				assertEquals(List.of(R.drawable.bomb_black, R.drawable.bomb_black, R.drawable.bomb_black), lives(game));
			}
		}
	}

	@Test
	public void startLightsBombsAfter800msWithOneLoop() {
		for (Class<? extends Activity> mode : MODES) {
			Activity game = Robolectric.buildActivity(mode).setup().get();
			View start = game.findViewById(R.id.startButton);
			start.performClick();
			assertFalse(start.isClickable());
			// performClick runs the listener even on a view that is not clickable, so this second
			// click checks that the game itself refuses a second start.
			start.performClick();
			// The first bomb lights at exactly 800 ms: none at 799, one at 800.
			idle(799);
			assertEquals(0, showing(game, R.drawable.bomb_red).size());
			idle(1);
			assertEquals(1, showing(game, R.drawable.bomb_red).size());
			// Two ticks by t=1300 in either mode; a second loop would make four.
			idle(500);
			assertTrue(showing(game, R.drawable.bomb_red).size() <= 2);
			game.onBackPressed();
		}
	}

	@Test
	public void tappingALitBombScoresAndShortensTheInterval() throws Exception {
		for (Class<? extends Activity> mode : MODES) {
			Activity game = start(mode);
			showing(game, R.drawable.bomb_black).get(0).performClick();
			assertEquals("0", score(game));
			ImageView bomb = light(game);
			bomb.performClick();
			assertEquals(R.drawable.bomb_black, image(bomb));
			assertEquals("1", score(game));
			assertTrue(shadowOf(pool(mode)).wasResourcePlayed(R.raw.bubble_pop));
			// Each hit takes 2 ms off the interval; classic starts at 500 and arcade at 400, so
			// one hit gives 498 or 398.
			assertEquals((mode == BombGrid.class ? 500 : 400) - 2, interval());
			game.onBackPressed();
		}
	}

	@Test
	public void intervalStopsAt250() {
		for (Class<? extends Activity> mode : MODES) {
			Activity game = start(mode);
			for (int hit = 0; hit < 130; hit++) {
				light(game).performClick();
			}
			assertEquals("130", score(game));
			// 130 hits would take classic to 500 - 260 = 240 and arcade to 400 - 260 = 140, so 250
			// is a floor, reached after 125 hits in classic and 75 in arcade.
			assertEquals(250, interval());
			game.onBackPressed();
		}
	}

	@Test
	public void classicEndsAtTheFirstBlast() throws Exception {
		BombGrid game = (BombGrid) start(BombGrid.class);
		light(game).performClick();
		idle(800);
		// This is the next bomb the loop lights: it is still red 800 ms later and blasted within
		// another 500 ms.
		ImageView first = showing(game, R.drawable.bomb_red).get(0);
		idle(800);
		assertEquals("lit for exactly 800 ms", R.drawable.bomb_red, image(first));
		idle(500);
		assertEquals(R.drawable.bomb_blast, image(first));
		assertTrue(shadowOf(pool(BombGrid.class)).wasResourcePlayed(R.raw.explosion));
		for (ImageView box : boxes(game)) {
			box.performClick();
		}
		assertEquals("1", score(game));
		// Taps after the blast score nothing, and the results do not open at the blast but within
		// the next 1100 ms.
		assertNull(shadowOf(game).getNextStartedActivity());
		idle(1100);
		assertResults(game, "CLASSIC");
	}

	@Test
	public void arcadeEndsAtTheThirdBlast() {
		ArcadeActivity game = (ArcadeActivity) start(ArcadeActivity.class);
		light(game).performClick();
		while (lives(game).get(0) == R.drawable.bomb_black) {
			// Runs one task at a time, so the loop stops the moment the first life box turns to a
			// blast.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(List.of(R.drawable.bomb_blast, R.drawable.bomb_black, R.drawable.bomb_black), lives(game));
		int lit = showing(game, R.drawable.bomb_red).size();
		idle(799);
		// After a blast, no new bomb lights for the next 799 ms.
		assertEquals("lighting pauses", lit, showing(game, R.drawable.bomb_red).size());
		assertNull(shadowOf(game).getNextStartedActivity());
		ImageView blasted = showing(game, R.drawable.bomb_blast).get(0);
		for (int i = 0; i < 500; i++) {
			// 500 direct calls light every idle box but leave the blasted one as it is.
			game.activateBomb();
		}
		assertEquals("a blasted bomb is not lit again", R.drawable.bomb_blast, image(blasted));
		idle(20000);
		assertEquals(List.of(R.drawable.bomb_blast, R.drawable.bomb_blast, R.drawable.bomb_blast), lives(game));
		// Exactly three boxes are blasted: each blast costs one life, and the game stops at the
		// third, so the remaining lit bombs never blast.
		assertEquals("a blasted bomb blasts once", 3, showing(game, R.drawable.bomb_blast).size());
		assertResults(game, "ARCADE");
	}

	@Test
	public void backOrPauseLeavesWithoutResults() {
		for (Class<? extends Activity> mode : MODES) {
			for (boolean back : new boolean[] {true, false}) {
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(mode).setup();
				Activity game = controller.get();
				game.findViewById(R.id.startButton).performClick();
				idle(800);
				if (back) {
					game.onBackPressed();
				} else {
					controller.pause();
				}
				// Leaving by back or by pause after the first bomb lights finishes the game, and
				// 20 s later no results have opened, so the loop has stopped.
				assertTrue(game.isFinishing());
				idle(20000);
				assertNull(shadowOf(game).getNextStartedActivity());
			}
		}
	}

	private static Activity start(Class<? extends Activity> mode) {
		// Clicks start without idling, so no bomb is lit yet when this returns.
		Activity game = Robolectric.buildActivity(mode).setup().get();
		game.findViewById(R.id.startButton).performClick();
		return game;
	}

	/** Lights bombs through the game's own activateBomb until one is lit. */
	private static ImageView light(Activity game) {
		// Calls activateBomb directly instead of waiting on the clock, so no time passes and no
		// bomb can blast meanwhile.
		while (showing(game, R.drawable.bomb_red).isEmpty()) {
			if (game instanceof ArcadeActivity) {
				((ArcadeActivity) game).activateBomb();
			} else {
				((BombGrid) game).activateBomb();
			}
		}
		return showing(game, R.drawable.bomb_red).get(0);
	}

	/** Runs to the next tick and returns how far ahead it scheduled the one after. */
	private static long interval() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs what is due now so that the next scheduled task is the game's tick; idling up to it
		// runs that tick, which posts the next one.
		looper.idle();
		long tick = looper.getNextScheduledTaskTime().toMillis();
		idle(tick - SystemClock.uptimeMillis());
		// For example, a tick due at 1300 that posts the next one for 1798 returns 498.
		return looper.getNextScheduledTaskTime().toMillis() - tick;
	}

	private static void assertResults(Activity game, String mode) {
		Intent results = shadowOf(game).getNextStartedActivity();
		assertEquals(Finish.class.getName(), results.getComponent().getClassName());
		assertEquals("1", results.getStringExtra("score"));
		assertEquals(mode, results.getStringExtra("mode"));
		assertTrue(game.isFinishing());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The field is static, hence get(null), so one pool serves every game of that mode.
	 */
	private static SoundPool pool(Class<? extends Activity> mode) throws Exception {
		java.lang.reflect.Field field = mode.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(null);
	}

	private static List<ImageView> boxes(Activity game) {
		List<ImageView> boxes = new ArrayList<>();
		for (int i = 1; i <= 16; i++) {
			// Classic boxes are named Bomberbox1 to 16 and arcade ones arcadeBomberbox1 to 16.
			boxes.add(view(game, (game instanceof ArcadeActivity ? "arcadeBomberbox" : "Bomberbox") + i));
		}
		return boxes;
	}

	private static List<ImageView> showing(Activity game, int drawable) {
		List<ImageView> found = new ArrayList<>(boxes(game));
		found.removeIf(box -> image(box) != drawable);
		return found;
	}

	private static List<Integer> lives(Activity game) {
		List<Integer> lives = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// Arcade life boxes are arcadeScorebox1 to 3, used up from first to last.
			lives.add(image(view(game, "arcadeScorebox" + i)));
		}
		return lives;
	}

	private static String score(Activity game) {
		TextView score = game.findViewById(game instanceof ArcadeActivity ? R.id.arcadescoreText : R.id.scoreText);
		return score.getText().toString();
	}

	private static ImageView view(Activity game, String id) {
		return game.findViewById(game.getResources().getIdentifier(id, "id", game.getPackageName()));
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
