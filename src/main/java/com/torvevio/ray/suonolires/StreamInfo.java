/*
 * Adds a title and the stream counters to TrackMetadata; a lookup that reads only file tags leaves
 * every int field at 0.
 */
package com.torvevio.ray.suonolires;

/**
 * What the track-info lookups found: the title, artist, album and year of a file, or the
 * SHOUTcast status of a live stream (status 1 online, 0 offline, listener counts, bitrate in
 * kbps and the song title).
 */
class StreamInfo extends TrackMetadata {

	/**
	 * Every field of this shared value is null or 0, and writing to it would change it for every
	 * holder.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	String title;
	int status;
	int currentListeners;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;

	/**
	 * The shared value that stands for "no info"; the screens compare with it by identity.
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The title, or "" when there is none; never null.
	 */
	String getTitle() {
		return title != null ? title : "";
	}

}
