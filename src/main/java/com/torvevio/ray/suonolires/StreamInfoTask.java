/*
 * doInBackground opens the URI with MediaMetadataRetriever and hands the retriever to
 * readMetadata; the shared release runs in the finally block after both the result path and the
 * failure path.
 */
package com.torvevio.ray.suonolires;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a remote track by its URI.
 * The listener gets null when the file cannot be read or holds none of these.
 */
class StreamInfoTask extends TrackInfoTask<String> {

	StreamInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map sends no extra request headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (RuntimeException ex) {
			// setDataSource throws when the URI cannot be reached or is not media.
			ex.printStackTrace();
			return null;
		}
		finally {
			release(retriever);
		}
	}

}
