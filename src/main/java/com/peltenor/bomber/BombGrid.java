/*
 * Runs the classic round of the bomb-tapping game on sixteen boxes, where the first missed bomb
 * ends play. A Handler on the UI thread repeatedly lights a random idle box, reschedules itself
 * every activateTime ms and queues a check checkTime ms later, while a tap on a lit box clears it,
 * adds a point and shortens the interval. When a check finds a bomb lit longer than blastTime, it
 * stops the loop and locks the grid, and one second later finishGame releases audio and opens
 * Finish with the score and mode CLASSIC. Back or pause cancels all queued work instead.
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

public class BombGrid extends Activity {
	private static final String TAG = "BomberActivity";
	private static final String SCORE_KEY = "score";
	private static final String MODE_NAME = "mode";
	private TextView scoreText;
	private ImageView[] bomberBox = new ImageView[16];
	private static boolean gameOn = false;
	private final Handler handler = new Handler();
	/**
	 * Drops by 2 per hit while above min_activateTime, reaching the floor after 125 hits (500 -
	 * 125*2 = 250); static, so initiateBombs restores it each round.
	 */
	private static int activateTime = 500;
	private static int min_activateTime = 250;
	private static int blastTime = 800;
	private static int checkTime = 800;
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
	 * True while the box holds a lit bomb; an exploded box is set back to false, but activation is
	 * cancelled by then, so it is not relit.
	 */
	boolean []boxState = new boolean [16];
	/**
	 * Time the box was lit, or 0 when it is not lit; checkBomb skips zero entries.
	 */
	long []boxActivateTime = new long[16];
	private int score = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_bomb_grid);

		scoreText = findViewById(R.id.scoreText);

		// Looks up ids Bomberbox1 to Bomberbox16 by name; each must exist in the layout, because
		// initiateBombs dereferences every entry right after.
		for (int i=0; i<bomberBox.length; i++) {
			int resID = getResources().getIdentifier("Bomberbox" + boxname[i], 
					"id", "com.peltenor.bomber");
			bomberBox[i] = findViewById(resID);
		}		

		initiateBombs();
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The float cast keeps the fraction; e.g. volume 7 of a maximum of 15 gives about 0.47,
		// used as both channel volumes in every play call.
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
				// A pick that lands on an already lit box lights nothing this tick, but the loop
				// still reschedules.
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
		activateTime = 500;
		for (int i = 0; i < bomberBox.length;i++) {
			boxState[i] = false;
			bomberBox[i].setImageResource(R.drawable.bomb_black);
			boxActivateTime[i] = 0;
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
		int randomIndex = randomizer.nextInt(16);
		if (boxState[randomIndex] == false) {
			bomberBox[randomIndex].setImageResource(R.drawable.bomb_red);
			boxState[randomIndex] = true;
			boxActivateTime[randomIndex] = System.currentTimeMillis();
		}
	}

	/**
	 * Only a tap on a lit box while gameOn is set scores, clearing the box and lowering
	 * activateTime by 2 while it is above 250.
	 */
	public void onClick(View V) {
		for (int i = 0; i < bomberBox.length;i++){

			if (V == bomberBox[i] && boxState[i] == true && gameOn){

				bomberBox[i].setImageResource(R.drawable.bomb_black);
				boxState[i] = false;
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
	 * Ends the round at the first lit box whose age exceeds blastTime; e.g. a box lit at 10000 ms
	 * and checked at 10801 ms has age 801, which is over 800, so it explodes.
	 */
	public void checkBomb() {
		try {
			for (int i = 0; i < bomberBox.length;i++) {

				if (boxState[i] == true && boxActivateTime[i] != 0 && System.currentTimeMillis() - boxActivateTime[i] > blastTime) {
					Log.i(TAG,"BoxActivate time = " + boxActivateTime[i] + "  System time = "+ System.currentTimeMillis());
					bomberBox[i].setImageResource(R.drawable.bomb_blast);
					boxState[i] = false;
					mSoundPool.play(mBlastID, mStreamVolume, mStreamVolume, 1, 0, 1f);
					// Removes every queued activation and check, including those posted by earlier
					// ticks.
					handler.removeCallbacks(runnableActivateBomb);
					handler.removeCallbacks(runnableCheckBomb);
					// Finish opens after 1000 ms, so the blast image and sound are shown first.
					handler.postDelayed(runnableFinishGame,1000);
					// Detaching listeners ignores taps during that pause.
					for (int j = 0; j < bomberBox.length;j++){
						bomberBox[j].setOnClickListener(null);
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
		intent.putExtra(MODE_NAME, "CLASSIC");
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
		super.onPause();            
		// Any pause ends the round; there is no resume path.
		abortGame();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
