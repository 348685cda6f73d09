/*
 * A single-method callback that readers use to hand over a track's metadata.
 */
package com.torvevio.ray.suonolires;

/**
 * Receives the metadata read for a track; null when nothing could be read.
 */
interface MetadataListener {

	void onMetadata(TrackMetadata metadata);

}
