/*
 * Subclasses implement doInBackground for their kind of source and can use readMetadata and
 * release; onPostExecute then passes the result, null included, to the listener given at
 * construction.
 */
package com.torvevio.ray.suonolires;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the info of one track off the main thread and hands it to its listener.
 * A cancelled task never calls the listener, so cancelling drops the lookup.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

	/**
	 * Called on the main thread with what was found; null when nothing was found.
	 */
	interface Listener {
		void onTrackInfo(StreamInfo info);
	}

	final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// AsyncTask calls onCancelled instead of this once the task is cancelled.
		listener.onTrackInfo(info);
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set; null when it
	 * holds none of them.
	 */
	static StreamInfo readMetadata(MediaMetadataRetriever retriever) {
		StreamInfo info = new StreamInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A result is kept if any one tag was found; e.g. a file with only a year gives a
		// StreamInfo with that year and the other three null.
		return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failed release is only logged, so it cannot replace the value a caller returns
			// before a finally block that calls this.
			retriever.release();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

}
