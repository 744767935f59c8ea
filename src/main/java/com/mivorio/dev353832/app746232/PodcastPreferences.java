/*
 * Reads the player type from the default shared preferences and falls back to STREAM.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the application's default preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type stored by name under PLAYER_TYPE; STREAM when none or an unknown one is stored. */
	public static PlayerType getPlayerType(Context context) {
		// The null default lets a missing key skip valueOf, which throws on a null name.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", null);
		if (name != null) {
			try {
				// Matching is exact and case-sensitive, so a stored name must equal the constant's
				// name.
				return PlayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// An unknown name falls back to the default.
			}
		}
		return PlayerType.STREAM;
	}
}
