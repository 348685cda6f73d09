// Stand-in for the analytics service, which is not rebuilt here: it sends nothing and only logs the events.
package com.torvevio.ray.suonolires;

import android.util.Log;

/**
 * Static-only; null arguments print as "null" in logs.
 */
public final class Analytics
{
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + " / " + action + " / " + label);
	}

	public static void logDetail(String category, String action, String detail) {
		Log.d(TAG, "detail " + category + " / " + action + " / " + detail);
	}
}
