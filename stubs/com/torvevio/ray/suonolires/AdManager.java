// Stand-in for the ad service, which is not rebuilt here: it loads no ads, leaves the ad layout empty and only logs the calls.
package com.torvevio.ray.suonolires;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Static-only; loadContentAd throws on null activity while logging.
 */
public final class AdManager
{
	private static final String TAG = "AdManager";

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		Log.d(TAG, "loadContentAd " + activity.getClass().getSimpleName());
	}

	public static void onActivityRestart() {
		Log.d(TAG, "onActivityRestart");
	}
}
