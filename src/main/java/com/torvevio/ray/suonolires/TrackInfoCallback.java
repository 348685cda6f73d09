/*
 * Passes stream info on to the activity's showTrackInfo. For error codes -3 and -1 it keeps the
 * failing HTML on the activity; other codes are ignored.
 */
package com.torvevio.ray.suonolires;

final class TrackInfoCallback implements Html7Task.Callback {

	final Audio487924 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio487924 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			activity.lastBadHtml = html;
		}
	}

}
