/*
 * Static formatting of milliseconds for display.
 */
package com.torvevio.ray.suonolires;

import java.util.Locale;

/**
 * Formats playback times for the player bar.
 */
final class TimeFormat
{
	private TimeFormat() {
	}

	/**
	 * Returns the time as m:ss, for example 83000 ms as "1:23". Zero and negative times give
	 * "0:00".
	 */
	static String format(int millis) {
		if (millis <= 0) {
			return "0:00";
		}
		// Milliseconds are cut, not rounded, and minutes do not roll into hours: 999 gives "0:00"
		// and 3725000 gives "62:05".
		int totalSeconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
	}
}
