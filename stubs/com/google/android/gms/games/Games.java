package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play games services: no game server, the leaderboards live in memory.
 */
public final class Games {

	public static final class Leaderboards {
		/** Best score submitted per leaderboard id. */
		public static final Map<String, Long> SCORES = new HashMap<>();

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			// Keeps the higher score and ignores the client, whereas the real call needs a
			// connected client and sends the score to the games server.
			SCORES.merge(leaderboardId, score, Math::max);
		}
	}
}
