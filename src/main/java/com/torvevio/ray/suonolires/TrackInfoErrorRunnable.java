package com.torvevio.ray.suonolires;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio487924 activity;
	
	TrackInfoErrorRunnable(Audio487924 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The loading dialog is closed and only a toast is shown; no track info dialog opens.
		activity.removeDialog(Audio487924.DIALOG_LOADING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
