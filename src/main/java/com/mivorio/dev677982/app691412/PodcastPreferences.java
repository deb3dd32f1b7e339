package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		// A missing key gives STREAM. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}

/**
 * How tracks at a URL are played: streamed as they arrive.
 */
enum PlayerType {
	STREAM
}
