/*
 * tick calls the runnable and, while started is still true, posts itself again, so the runnable
 * first runs 500 ms after start, not at once.
 */
package com.torvevio.ray.suonolires;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main looper every 500 ms from start() until stop(). The screens use it
 * to blink the current time while playback is paused.
 */
class TitleBlinker
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			if (started) {
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	TitleBlinker(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * A second start while running does nothing, so the interval stays 500 ms.
	 */
	void start() {
		if (!started) {
			started = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		// Clearing the flag first also ends the loop when stop is called from inside the runnable,
		// before tick would re-post.
		started = false;
		handler.removeCallbacks(tick);
	}
}
