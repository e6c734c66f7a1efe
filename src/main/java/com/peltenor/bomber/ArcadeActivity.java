/*
 * Runs the arcade round of a bomb-tapping game on sixteen boxes. A Handler on the UI thread drives
 * the loop: the start tap schedules activation, each activation lights a random idle box and
 * queues a later check, and a tap on a lit box clears it for a point that also shortens the
 * activation interval. A bomb left lit past blastTime explodes and costs one of three lives, after
 * which the loop restarts following a pause. The third loss schedules finishGame, which releases
 * audio and passes the score and mode to Finish, while back or pause cancels all queued work
 * instead.
 */
package com.peltenor.bomber;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class ArcadeActivity extends Activity {
	private static final String TAG = "ArcadeActivity";
	private static final String SCORE_KEY = "score";
	private static final String MODE_NAME = "mode";
	private TextView scoreText;
	/**
	 * One view per grid box, filled from layout ids in onCreate; index i here matches boxState and
	 * boxActivateTime.
	 */
	private ImageView[] bomberBox = new ImageView[16];
	/**
	 * Three life indicators, marked in order by death_count as bombs explode.
	 */
	private ImageView[] arcadeScoreBox = new ImageView[3];
	/**
	 * Static, so it outlives this instance; initiateBombs resets it to false on each create so a
	 * new round can be started.
	 */
	private static boolean gameOn = false;
	private final Handler handler = new Handler();
	/**
	 * Delay between activations in ms; it drops by 2 per hit while above min_activateTime,
	 * reaching the floor after 75 hits (400 - 75*2 = 250). Being static, it is restored by
	 * initiateBombs each round.
	 */
	private static int activateTime = 400;
	private static int min_activateTime = 250;
	private static int blastTime = 800;
	private static int checkTime = 800;
	private static int finishTime = 800;
	private static int startTime = 800;
	private Runnable runnableActivateBomb;
	private Runnable runnableCheckBomb;
	private Runnable runnableFinishGame;
	private static SoundPool mSoundPool;
	private static int mSoundID;
	private static int mBlastID;
	private static AudioManager mAudioManager;
	private static float mStreamVolume;
	int []boxname = new int [] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
	/**
	 * Per-box state: 0 idle, 1 lit and tappable, 2 exploded; activateBomb only lights state 0 and
	 * onClick only scores state 1, so an exploded box stays dead for the rest of the round.
	 */
	int []boxState = new int [16];
	/**
	 * Time the box was lit, or 0 when it is not lit; checkBomb skips zero entries.
	 */
	long []boxActivateTime = new long[16];
	private int score = 0;
	/**
	 * Lives lost, 0 to 3; also the index of the next life indicator to mark.
	 */
	private int death_count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_arcade);

		scoreText = findViewById(R.id.arcadescoreText);

		// Looks up ids arcadeBomberbox1 to arcadeBomberbox16 by name; each must exist in the
		// layout, because initiateBombs dereferences every entry right after.
		for (int i=0; i<bomberBox.length; i++) {
			int resID = getResources().getIdentifier("arcadeBomberbox" + boxname[i], 
					"id", "com.peltenor.bomber");
			bomberBox[i] = findViewById(resID);
		}		

		for (int i=0; i<arcadeScoreBox.length; i++) {
			int resID = getResources().getIdentifier("arcadeScorebox" + boxname[i],
					"id", "com.peltenor.bomber");
			arcadeScoreBox[i] = findViewById(resID);
		}

		// Must follow both lookups, since it sets images on every box and indicator.
		initiateBombs();
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The float cast keeps the fraction; e.g. volume 7 of a maximum of 15 gives about 0.47,
		// used as both left and right volume in every play call.
		mStreamVolume = (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final int MAX_STREAMS = 10;
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				Log.d(TAG, "Sound pool load completed");
				if (status == 0) {
					Log.i(TAG, "sound pool loaded");
				}
			}
		});       
		mSoundID = mSoundPool.load(this, R.raw.bubble_pop, 1);
		mBlastID = mSoundPool.load(this, R.raw.explosion, 1);

		mAudioManager.setSpeakerphoneOn(true);
		mAudioManager.loadSoundEffects();

		runnableActivateBomb = new Runnable() {
			@Override
			public void run() {
				// A pick that lands on a lit or exploded box lights nothing this tick, but the
				// loop still reschedules.
				activateBomb();
				// reschedule itself and queue a check for expired bombs
				handler.postDelayed(this, activateTime);
				handler.postDelayed(runnableCheckBomb, checkTime);
			}
		};

		runnableCheckBomb = new Runnable() {
			@Override
			public void run() {

				checkBomb();

			}
		};

		runnableFinishGame = new Runnable() {
			@Override
			public void run() {

				finishGame();

			}
		};
	}

	protected void initiateBombs(){
		gameOn = false;
		death_count = 0;
		activateTime = 400;
		for (int i = 0; i < bomberBox.length;i++) {
			boxState[i] = 0;
			bomberBox[i].setImageResource(R.drawable.bomb_black);
			boxActivateTime[i] = 0L;
		}
		for (int i = 0; i < arcadeScoreBox.length;i++) {
			arcadeScoreBox[i].setImageResource(R.drawable.bomb_black);
		}
	}

	/**
	 * The gameOn test blocks a second start while a round runs; the first activation comes after
	 * startTime.
	 */
	public void startButtonClick(View V){
		if(!gameOn) {
			gameOn = true;
			handler.postDelayed(runnableActivateBomb, startTime);
			V.setClickable(false);
		}
	}

	public void activateBomb() {

		Random randomizer = new Random();
		// Each of the 16 indexes is equally likely; only an idle box is lit and timestamped.
		int randomIndex = randomizer.nextInt(16);
		if (boxState[randomIndex] == 0) {
			bomberBox[randomIndex].setImageResource(R.drawable.bomb_red);
			boxState[randomIndex] = 1;
			boxActivateTime[randomIndex] = System.currentTimeMillis();
		}
	}

	/**
	 * Bound as the box click handler; only a tap on a lit box while gameOn is set scores, so taps
	 * on idle or exploded boxes do nothing.
	 */
	public void onClick(View V) {
		for (int i = 0; i < bomberBox.length;i++){

			if (V == bomberBox[i] && boxState[i] == 1 && gameOn){

				bomberBox[i].setImageResource(R.drawable.bomb_black);
				boxState[i] = 0;
				boxActivateTime[i] = 0;
				mSoundPool.play(mSoundID, mStreamVolume, mStreamVolume, 1, 0, 1f);
				score++;
				if (activateTime > min_activateTime) {
					activateTime = activateTime -2;
				}
				scoreText.setText(String.valueOf(score));
				break;
			}

		}
	}

	/**
	 * Explodes at most one bomb per call: the first lit box, scanning from index 0, whose age
	 * exceeds blastTime.
	 */
	public void checkBomb() {
		try {
			for (int i = 0; i < bomberBox.length;i++) {

				if (boxState[i] == 1 && boxActivateTime[i] != 0 && System.currentTimeMillis() - boxActivateTime[i] > blastTime) {
					Log.i(TAG,"BoxActivate time = " + boxActivateTime[i] + "  System time = "+ System.currentTimeMillis());
					bomberBox[i].setImageResource(R.drawable.bomb_blast);
					boxState[i] = 2;
					mSoundPool.play(mBlastID, mStreamVolume, mStreamVolume, 1, 0, 1f);
					// Removes every queued activation and check, including those from earlier
					// ticks, then restarts activation after startTime so play pauses briefly after
					// each loss.
					handler.removeCallbacks(runnableActivateBomb);
					handler.removeCallbacks(runnableCheckBomb);
					handler.postDelayed(runnableActivateBomb, startTime);
					// death_count is 0, 1 or 2 here, since the third loss stops the loop below
					// before a fourth can happen.
					arcadeScoreBox[death_count].setImageResource(R.drawable.bomb_blast);
					death_count++;
					if (death_count == 3) {
						// Cancels the activation reposted above as well, so nothing runs between
						// here and finishGame.
						handler.removeCallbacks(runnableActivateBomb);
						handler.removeCallbacks(runnableCheckBomb);
						handler.postDelayed(runnableFinishGame,finishTime);
						// Detaching listeners ignores taps during the finishTime pause.
						for (int j = 0; j < bomberBox.length;j++){
							bomberBox[j].setOnClickListener(null);
						}
					}
					return;
				}

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulling the pool makes the abortGame triggered by the following onPause skip a second
	 * release.
	 */
	public void finishGame() {
		if (mSoundPool != null) {
			mSoundPool.unload(mSoundID);
			mSoundPool.unload(mBlastID);
			mSoundPool.release();
			mSoundPool = null;
		}

		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.unloadSoundEffects();
		finish();
		Intent intent = new Intent(this, Finish.class);
		intent.putExtra(SCORE_KEY, Integer.toString(score));
		intent.putExtra(MODE_NAME, "ARCADE");
		startActivity(intent);

	}

	/**
	 * Cancels all three runnables before releasing audio, so no queued callback plays sound on the
	 * released pool or opens Finish after the activity has closed.
	 */
	public void abortGame() {

		handler.removeCallbacks(runnableActivateBomb);
		handler.removeCallbacks(runnableCheckBomb);
		handler.removeCallbacks(runnableFinishGame);

		if (mSoundPool != null) {
			mSoundPool.unload(mSoundID);
			mSoundPool.unload(mBlastID);
			mSoundPool.release();
			mSoundPool = null;
		}

		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.unloadSoundEffects();
		finish();

	}

	@Override
	public void onBackPressed() {

		abortGame();
	}

	@Override
	protected void onPause() {
		// Any pause ends the round; there is no resume path.
		super.onPause();            
		abortGame();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
