/*
 * Plain tag holder, filled and read directly through its package-private fields.
 */
package com.torvevio.ray.suonolires;

/**
 * The artist, album and year of a track, as read from its file.
 * A value the file does not hold stays null.
 */
class TrackMetadata {

	String artist;
	String album;
	String year;

}
