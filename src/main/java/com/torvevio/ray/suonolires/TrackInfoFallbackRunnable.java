/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast blank, then logs an analytics event.
 */
package com.torvevio.ray.suonolires;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio487924 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio487924 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Show the track info without metadata.
		activity.removeDialog(Audio487924.DIALOG_LOADING);
					
		activity.resetTrackInfo();
		// Here the dialog is prepared before the fields are set, whereas MetadataCallback prepares
		// it after refreshing the views.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio487924.DIALOG_TRACK_INFO);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");					
	}

}
