/*
 * A mutable track record that passes between components as a Parcelable. Only uri, title,
 * description and type come from the constructor; artist, album and year are assigned afterwards.
 * For playback, two items count as the same track when their uri and title match; the other fields
 * do not matter.
 */
package com.torvevio.ray.suonolires;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file of the playlist's folder, a remote file, a live stream
 * or a playlist file that the manager expands into tracks.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isPlaylist() {
			return this == PLAYLIST;
		}

		/**
		 * Reads a track type string of the data arrays ("asset", "remote", "live", "playlist", or a
		 * constant name). Anything else is taken as a uri: REMOTE when it has a scheme, else ASSET.
		 */
		public static Type parse(String value) {
			// Null becomes "" and falls through to ASSET; case and surrounding spaces are ignored,
			// so " M3U " gives PLAYLIST.
			String name = value == null ? "" : value.trim().toLowerCase(Locale.US);
			if (name.equals("live") || name.equals("stream") || name.equals("live_stream")) {
				return LIVE_STREAM;
			}
			if (name.equals("playlist") || name.equals("m3u") || name.equals("pls")) {
				return PLAYLIST;
			}
			if (name.equals("remote")) {
				return REMOTE;
			}
			if (name.equals("asset")) {
				return ASSET;
			}
			return name.contains("://") ? REMOTE : ASSET;
		}
	}

	/**
	 * Holds empty strings rather than nulls; an item matches none() only when its uri and title
	 * are both empty.
	 */
	private static final AudioItem NONE = new AudioItem("", "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared empty item, used where "no current item" must still be compared.
	 */
	public static AudioItem none() {
		return NONE;
	}

	/**
	 * Both null, or both items with the same uri and title.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		// Works with null on either side: same(null, x) is true only when x is null too.
		return a == null ? b == null : a.matches(b);
	}

	public boolean matches(AudioItem other) {
		// Description, type and metadata are ignored, so two items with the same uri and title
		// match even when their types differ.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * True for an http or https uri, the tracks that can be downloaded to the cache.
	 */
	public boolean isRemote() {
		// Decided by the uri alone, not by type: a LIVE_STREAM on an http uri counts as remote
		// too, and a REMOTE item with another scheme does not.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isStream() {
		return type != null && type.isLiveStream();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel exactly, because a Parcel
		// carries no field names.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type is written by its enum name; a null type stays null.
		dest.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a Type constant.
			item.type = typeName == null ? null : Type.valueOf(typeName);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
