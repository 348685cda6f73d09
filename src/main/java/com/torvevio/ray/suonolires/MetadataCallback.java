/*
 * Fills the activity's track-info fields from the audio item and the metadata it receives, then
 * replaces the loading dialog with the track info dialog and logs an analytics event.
 */
package com.torvevio.ray.suonolires;

final class MetadataCallback implements MetadataListener {

	final Audio487924 activity;
	final AudioItem item;
	
	MetadataCallback(Audio487924 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		
		// The loading dialog is replaced by the track info dialog filled from the metadata.
		activity.removeDialog(Audio487924.DIALOG_LOADING);
		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank. The shoutcast field is blanked in
		// every case.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Views are refreshed and the flag is set before the dialog is prepared and shown.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();		
		activity.showDialog(Audio487924.DIALOG_TRACK_INFO);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");			
	}

}
