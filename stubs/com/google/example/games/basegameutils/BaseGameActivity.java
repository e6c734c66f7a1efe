package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the games sign-in helper activity. There are no accounts to ask: a sign-in the
 * user starts always succeeds.
 */
public abstract class BaseGameActivity extends Activity {
	private final GoogleApiClient client = new GoogleApiClient();
	/**
	 * Starts false and is set only by beginUserInitiatedSignIn, whereas the real helper also tries
	 * to sign in when the activity starts.
	 */
	private boolean signedIn;

	/** The stand-in's one client serves every requested API. */
	protected void setRequestedClients(int clients) {
	}

	protected boolean isSignedIn() {
		return signedIn;
	}

	protected void beginUserInitiatedSignIn() {
		signedIn = true;
		// Calls back at once, inside the caller's click, whereas the real sign-in is asynchronous;
		// onSignInFailed is never called here.
		onSignInSucceeded();
	}

	protected GoogleApiClient getApiClient() {
		return client;
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
