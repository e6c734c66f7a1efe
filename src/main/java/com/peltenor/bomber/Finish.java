/*
 * Shows the result of a finished round, passed in as score and mode extras, and keeps one stored
 * best per mode in private shared preferences, writing it only when beaten. It also loads a banner
 * ad, starts Exchanger and offers share, replay and leaderboard buttons. The leaderboard button
 * signs in through the base game activity first and, once signed in, submits both stored bests.
 */
package com.peltenor.bomber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.metaps.Exchanger;

public class Finish extends BaseGameActivity {

	private static final String SCORE_KEY = "score";
	private static final String MODE_NAME = "mode";
	private TextView finalScoreText;
	private TextView highScoreText;
	private TextView modeNameText;
	private String finalScore;
	private int score;
	private int arcadeHighScore = 0;
	private int classicHighScore = 0;
	private String Mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedClients(3);
		// The title request must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		setContentView(R.layout.activity_finish);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		Exchanger.start(this, "YOUR_METAPS_APP_ID", 1, false);
		Exchanger.showPrelude(this, null,null);
		
		finalScoreText = findViewById(R.id.scoreText);
		highScoreText = findViewById(R.id.highScoreText);
		modeNameText = findViewById(R.id.ModeName);
		// Removing key listeners keeps the text views from taking keyboard input.
		finalScoreText.setKeyListener(null);
		highScoreText.setKeyListener(null);
		modeNameText.setKeyListener(null);
		SharedPreferences preferences = getSharedPreferences("com.peltenor.Bomber", Context.MODE_PRIVATE);
		// arcadeHighScore is read from the high_score key and classicHighScore from
		// arcade_high_score, and each branch below writes back to the key it read; a missing key
		// yields 0, so any positive first score is stored.
		arcadeHighScore = preferences.getInt(getString(R.string.high_score), 0);
		classicHighScore = preferences.getInt(getString(R.string.arcade_high_score),0);
		// Get the intent that started this activity
		final Intent intent = getIntent();
		finalScore = intent.getStringExtra(SCORE_KEY);
		Mode = intent.getStringExtra(MODE_NAME);
		// Both extras are required: parseInt throws on a missing or non-numeric score, and the
		// mode test below dereferences Mode.
		score = Integer.parseInt(finalScore);
		finalScoreText.setText(finalScore);
		// Any mode other than ARCADE is treated as classic.
		if (Mode.compareTo("ARCADE") == 0) {

			modeNameText.setText("ARCADE MODE");
			// Strictly greater, so a tie leaves the stored best unchanged.
			if (score > arcadeHighScore) {
				arcadeHighScore = score;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(getString(R.string.high_score), score);
				editor.commit();

			}
			highScoreText.setText("High Score: "+ arcadeHighScore);

		} else {
			modeNameText.setText("CLASSIC MODE");
			if (score > classicHighScore) {
				classicHighScore = score;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(getString(R.string.arcade_high_score), score);
				editor.commit();

			}
			highScoreText.setText("High Score: "+ classicHighScore);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	public void onShareClick(View view) {

		// Opens the system chooser with a plain-text message whose wording follows the mode.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String bodyString;

		if (Mode.compareTo("ARCADE") == 0) {

			bodyString = "I scored "+ finalScore +" in Bomber Arcade mode. Can you do better? https://play.google.com/store/apps/details?id=com.peltenor.bomber";

		} else {
			bodyString = "I scored "+ finalScore +" in Bomber Classic mode. Can you do better? https://play.google.com/store/apps/details?id=com.peltenor.bomber";
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, "Bomber");
		intent.putExtra(Intent.EXTRA_TEXT, bodyString);
		startActivity(Intent.createChooser(intent, "Share Via"));

	}

	public void onPlayClick(View view) {

		Intent intent;
		// Starts a fresh round in the same mode and finishes this screen, so back does not return
		// to these results.
		if (Mode.compareTo("ARCADE") == 0) {
			intent = new Intent(this, ArcadeActivity.class);
		} else {
			intent = new Intent(this, BombGrid.class);

		}
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	public void onLeaderClick(View view) {
		// When not signed in, a tap only starts sign-in; the leaderboards open on a later tap.
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
		} else if (this.isSignedIn()) {
			startActivityForResult(
					Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 1919);
			// Only positive bests are submitted, and both are sent on each tap, whichever mode was
			// just played.
			if (arcadeHighScore > 0)
				Games.Leaderboards.submitScore(getApiClient(),
						"YOUR_ARCADE_LEADERBOARD_ID",
						arcadeHighScore);
			if (classicHighScore > 0)
				Games.Leaderboards.submitScore(getApiClient(),
						"YOUR_CLASSIC_LEADERBOARD_ID",
						classicHighScore);
		}
	}

	@Override
	public void onSignInFailed() {

	}

	@Override
	public void onSignInSucceeded() {

	}

}
