package com.metaps;

import android.app.Activity;

/**
 * Stand-in for the metaps offer SDK. No network: it keeps the app id it was started with and the
 * activity that last asked for the prelude.
 */
public final class Exchanger {
	public static String appId;
	public static Activity prelude;

	public static void start(Activity activity, String appId, int mode, boolean debug) {
		Exchanger.appId = appId;
	}

	public static void showPrelude(Activity activity, Object listener, Object options) {
		if (appId != null) {
			prelude = activity;
		}
	}
}
