/*
 * The worker-thread half of TrackInfoTask for tracks packaged as assets. The base class's
 * readMetadata builds the result, its release frees the retriever, and the base class delivers the
 * result to the listener.
 */
package com.torvevio.ray.suonolires;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of an asset track through its file descriptor,
 * which is closed afterwards. The listener gets null when the file cannot be read or holds none
 * of these.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the asset's slice of the descriptor; reading the
			// descriptor from its start would not give the track's data.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readMetadata(retriever);
		}
		catch (RuntimeException ex) {
			// setDataSource throws when the file is not media it can read.
			ex.printStackTrace();
			return null;
		}
		finally {
			// Runs on success and on failure alike, so the retriever and the descriptor are freed
			// even when setDataSource throws.
			release(retriever);
			try {
				afd.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

}
