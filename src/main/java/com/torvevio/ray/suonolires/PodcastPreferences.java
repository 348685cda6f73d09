/*
 * Static reads of player settings; the private constructor keeps the class from being
 * instantiated.
 */
package com.torvevio.ray.suonolires;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
final class PodcastPreferences
{
	private PodcastPreferences() {
	}

	/**
	 * Reads the "player_type" name; STREAM when none is stored. The stored string must be a
	 * PlayerType constant name, or valueOf throws.
	 */
	static PlayerType getPlayerType(Context context) {
		// The default is passed as a name, so getString and valueOf both work on names; for
		// example, nothing stored gives "STREAM" and so PlayerType.STREAM.
		String name = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
