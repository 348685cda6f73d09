/*
 * Keeps an ordered list of AudioItems with a current index, and maps between list indices and
 * play-order positions. In sequential mode an index and its position are equal; in shuffle mode an
 * int array holds a permutation that is drawn on first use. next and previous step through
 * positions and translate back to indices. Builder fills a playlist from string-array resources.
 * PlaylistExpander does the same while fetching M3U or PLS entries and inlining their tracks.
 * PlaylistStore writes a playlist to a JSON file in private app storage and reads it back; a
 * volatile mode lets another thread cancel a read.
 */
package com.torvevio.ray.suonolires;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with a current track, a play order (sequential or shuffled) and a
 * repeat mode. The screen, its playlist manager and AudioService all work on instances of it.
 */
public class Playlist {

	public enum Shuffle {
		SEQUENTIAL, SHUFFLE
	}

	public enum Repeat {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum LoadMethod {
		AUTOMATIC, MANUAL
	}

	/**
	 * MANUAL is the next/previous button: it always moves and wraps at the ends. AUTOMATIC is the
	 * end of a track: it follows the repeat mode.
	 */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/**
	 * Created on first use by validate and shared by every playlist.
	 */
	private static Random random;

	public String id;
	public String name;
	public String folder;
	public String baseUri;
	public String album;
	public String artist;
	public AudioItem.Type defaultTrackType;
	public Shuffle shuffleMode = Shuffle.SEQUENTIAL;
	public Repeat repeatMode = Repeat.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	public LoadMethod loadMethod = LoadMethod.AUTOMATIC;

	/**
	 * The list order; currentIndex and the entries of order are indices into this list.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	// The shuffled play order as item indices; used while shuffleMode is SHUFFLE.
	private int[] order;
	/**
	 * -1 means no current track. From -1, next starts at play position 0, because positionOf
	 * returns -1 there.
	 */
	private int currentIndex = -1;

	/**
	 * Makes sure the shared Random that shuffle() draws from exists.
	 */
	public static void validate() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when any track type entry (of an entry that has a file) is a playlist to expand.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		String[] types = context.getResources().getStringArray(typesArrayRes);
		String[] files = context.getResources().getStringArray(filesArrayRes);
		// types and files are walked together: with 5 types and 3 files, only the first 3 types
		// are checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]).isPlaylist()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check makes isCurrentIndex(-1) false even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.matches, and when several items match, the first one wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, not even an item whose own uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the track before the current one in play order, wrapping to the last.
	 */
	public AudioItem previous() {
		if (items.isEmpty()) {
			return null;
		}
		// With no current track positionOf gives -1, which, like position 0, wraps to the last
		// position.
		int position = positionOf(currentIndex);
		currentIndex = itemAt(position <= 0 ? items.size() - 1 : position - 1);
		return getCurrentItem();
	}

	/**
	 * Moves to the track after the current one in play order and returns it. At the end of a track
	 * ONE_TRACK repeats it, ALL_TRACKS wraps, and OFF returns null at the last track.
	 */
	public AudioItem next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return null;
		}
		// ONE_TRACK repeats only on an automatic advance with a valid current track; a manual next
		// still moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == Repeat.ONE_TRACK && isValidIndex(currentIndex)) {
			return getCurrentItem();
		}
		// From no current track (-1) this is position 0, the first track in play order.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			// Example with 3 tracks at position 2: AUTOMATIC with OFF returns null and leaves the
			// current index unchanged, while MANUAL moves to position 0. ONE_TRACK with no current
			// track also stops here.
			if (reason == AdvanceReason.AUTOMATIC && repeatMode != Repeat.ALL_TRACKS) {
				return null;
			}
			position = 0;
		}
		currentIndex = itemAt(position);
		return getCurrentItem();
	}

	/**
	 * Draws a new random play order. The current track leads it, so it stays current and every
	 * other track plays once before the order repeats.
	 */
	public void shuffle() {
		validate();
		int size = items.size();
		// The order is rebuilt at the current list size, which keeps itemAt from drawing again
		// until the number of items changes.
		order = new int[size];
		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		// Fisher-Yates: each position i swaps with a uniform j in 0..i, so every permutation is
		// equally likely.
		for (int i = size - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Example: a drawn order [2,0,1] with currentIndex 1 becomes [1,0,2]. If currentIndex is
		// -1, nothing matches and the order stays as drawn.
		for (int i = 0; i < size; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	/**
	 * True when both playlists would play the same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Compares play order rather than list order. Both sides go through itemAt, which may draw
		// a shuffled order on either playlist as a side effect.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(itemAt(i)).matches(other.items.get(other.itemAt(i)))) {
				return false;
			}
		}
		return true;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Two null ids count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * The same playlist with the same tracks in the same list order, standing at the same track.
	 */
	public boolean matches(Playlist other) {
		// Unlike hasSameOrder, this compares list order and ignores the shuffle state.
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// The item index at a position of the play order. A missing or outdated shuffled order is
	// drawn on first use.
	private int itemAt(int position) {
		if (shuffleMode != Shuffle.SHUFFLE) {
			return position;
		}
		// A length mismatch means the items changed since the order was drawn; the new shuffle
		// puts the current track first.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		// position must lie in 0..size-1; next, previous and positionOf keep it there.
		return order[position];
	}

	// The play order position of an item index, -1 when it is not in the list.
	private int positionOf(int index) {
		// A linear scan through itemAt; in shuffle mode it also draws the order if none exists
		// yet.
		for (int position = 0; position < items.size(); position++) {
			if (itemAt(position) == index) {
				return position;
			}
		}
		return -1;
	}

	// One track of the resource arrays. A missing title, description or type is "", and a track
	// without a type takes it from its uri (REMOTE with a scheme, else ASSET).
	private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		String type = entry(types, i);
		return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
			AudioItem.Type.parse(type.length() > 0 ? type : files[i]));
	}

	private static String entry(String[] values, int i) {
		// Short arrays, null arrays and null entries all give "", so titles, descriptions or types
		// of unequal length never throw.
		return values != null && i < values.length && values[i] != null ? values[i] : "";
	}

	/**
	 * Builds a playlist straight from the resource arrays of a screen.
	 */
	public static class Builder {
		public String path;
		public String id;
		public LoadMethod loadMethod = LoadMethod.AUTOMATIC;
		public Shuffle shuffleMode = Shuffle.SEQUENTIAL;
		public Repeat repeatMode = Repeat.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The id starts as the class name of the context, the id the screens give their playlists.
		 */
		public Builder(Context context) {
			// The id is public, so a caller can overwrite it before build.
			id = context.getClass().getName();
		}

		public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// files alone sets the count; shorter title, description and type arrays are filled in
			// with "" by entry.
			for (int i = 0; i < files.length; i++) {
				items.add(newItem(files, titles, descriptions, types, i));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = path;
			playlist.loadMethod = loadMethod;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The items are copied into the new playlist's own list, so later fromResources calls
			// on this builder leave it unchanged. order starts null and is drawn by itemAt when
			// first needed.
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and reads it back. Another thread may set mode to
	 * CANCELLED to stop a read.
	 */
	public static class PlaylistStore {

		public enum StoreMode {
			IDLE, READING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile, so a CANCELLED written by another thread is seen by the read loop and by
		 * fromJson.
		 */
		public volatile StoreMode mode = StoreMode.IDLE;
		public long savedTimeMillis;

		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return mode == StoreMode.CANCELLED;
		}

		public boolean hasFailed() {
			return mode == StoreMode.FAILED;
		}

		public boolean isReading() {
			return mode == StoreMode.READING;
		}

		public boolean isWriting() {
			return mode == StoreMode.WRITING;
		}

		/**
		 * Throws FileNotFoundException when nothing was saved under the name. Text that is not a
		 * saved playlist leaves FAILED without an exception.
		 */
		public void load(Context context, String filename) throws IOException {
			mode = StoreMode.READING;
			StringBuilder text = new StringBuilder();
			try {
				Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					char[] buffer = new char[8192];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						// A cancel returns with mode still CANCELLED and playlist unchanged; the
						// finally below still closes the reader.
						if (mode == StoreMode.CANCELLED) {
							return;
						}
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// This includes the FileNotFoundException from openFileInput; mode becomes FAILED
				// before the exception is passed on.
				mode = StoreMode.FAILED;
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				// getLong throws JSONException when savedTimeMillis is missing, so such text
				// counts as unreadable.
				savedTimeMillis = json.getLong("savedTimeMillis");
				playlist = fromJson(json);
				// If a cancel arrived during fromJson, mode stays CANCELLED rather than DONE,
				// while playlist already holds the items read before the cancel.
				if (mode == StoreMode.READING) {
					mode = StoreMode.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from valueOf meeting an unknown enum name.
				mode = StoreMode.FAILED;
			}
		}

		/**
		 * Writes the playlist with the current time as its saved time.
		 */
		public void save(Context context, String filename) throws IOException {
			mode = StoreMode.WRITING;
			try {
				// The same time goes into the file and into savedTimeMillis, so the two agree
				// after a save.
				savedTimeMillis = System.currentTimeMillis();
				String text = toJson(playlist, savedTimeMillis).toString();
				Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(text);
				} finally {
					writer.close();
				}
				mode = StoreMode.DONE;
			} catch (JSONException e) {
				// JSON errors are wrapped, so callers only handle IOException.
				mode = StoreMode.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				mode = StoreMode.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist read by load, or the one given to the constructor.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		// Every field but playerState, the live state of a player, which starts as Stopped again.
		private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("savedTimeMillis", savedTimeMillis);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("baseUri", playlist.baseUri);
			json.put("album", playlist.album);
			json.put("artist", playlist.artist);
			// Enums are stored by name. name() gives null for a missing type, and put with a null
			// value leaves the key out; optString then reads it back as null.
			json.put("defaultTrackType", name(playlist.defaultTrackType));
			json.put("shuffleMode", name(playlist.shuffleMode));
			json.put("repeatMode", name(playlist.repeatMode));
			json.put("loadMethod", name(playlist.loadMethod));
			json.put("currentIndex", playlist.currentIndex);
			// The shuffled order is saved only once it has been drawn, so a restored playlist
			// keeps the same play order.
			if (playlist.order != null) {
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				json.put("order", order);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("type", name(item.type));
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist result = new Playlist();
			// optString with a null fallback leaves absent fields null, matching what toJson left
			// out.
			result.id = json.optString("id", null);
			result.name = json.optString("name", null);
			result.folder = json.optString("folder", null);
			result.baseUri = json.optString("baseUri", null);
			result.album = json.optString("album", null);
			result.artist = json.optString("artist", null);
			result.defaultTrackType = typeOf(json.optString("defaultTrackType", null));
			// A missing mode falls back to the default of a new Playlist; an unknown name throws,
			// and load catches it.
			result.shuffleMode = Shuffle.valueOf(json.optString("shuffleMode", Shuffle.SEQUENTIAL.name()));
			result.repeatMode = Repeat.valueOf(json.optString("repeatMode", Repeat.OFF.name()));
			result.loadMethod = LoadMethod.valueOf(json.optString("loadMethod", LoadMethod.AUTOMATIC.name()));
			JSONArray items = json.getJSONArray("items");
			// A cancel stops item reading between items; the order and the current index are still
			// read afterwards.
			for (int i = 0; i < items.length() && mode != StoreMode.CANCELLED; i++) {
				JSONObject itemJson = items.getJSONObject(i);
				AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
					itemJson.optString("description", null), typeOf(itemJson.optString("type", null)));
				item.artist = itemJson.optString("artist", null);
				item.album = itemJson.optString("album", null);
				item.year = itemJson.optString("year", null);
				result.items.add(item);
			}
			JSONArray order = json.optJSONArray("order");
			if (order != null) {
				// The order is restored as saved even if its length differs from the item count;
				// itemAt then draws a new one on first use.
				result.order = new int[order.length()];
				for (int i = 0; i < result.order.length; i++) {
					result.order[i] = order.getInt(i);
				}
			}
			// setCurrentIndex turns an index outside the restored items into -1: a saved index of
			// 5 with only 3 items read gives -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			return result;
		}

		private static String name(Enum<?> value) {
			return value != null ? value.name() : null;
		}

		private static AudioItem.Type typeOf(String name) {
			// valueOf throws IllegalArgumentException for a name that Type does not have.
			return name != null ? AudioItem.Type.valueOf(name) : null;
		}
	}

	/**
	 * Builds the expanded form of a playlist on the manager's worker thread: each entry of the
	 * playlist type is read (M3U or PLS) and replaced by the tracks it lists. cancel() may come from
	 * another thread and stops at the next entry or line.
	 */
	public static class PlaylistExpander {
		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * Matches lines such as File1= or Title2= in any case; group 2 is the number that pairs a
		 * file with its title.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

		public String folder;
		public String baseUri;
		public String album;
		public String artist;
		public AudioItem.Type defaultTrackType;

		private final Playlist playlist = new Playlist();
		/**
		 * volatile, so threads polling isStarted, isExpanding or isCancelled see the worker's
		 * latest writes.
		 */
		private volatile boolean started;
		private volatile boolean expanding;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		/**
		 * Adds one track per entry as Builder.fromResources does, and the listed tracks of each
		 * playlist entry (resolved against baseUri when relative). An unreadable playlist is skipped.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			// cancelled is checked before each entry; a playlist being read stops at its next line
			// through readPlaylist's own check.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = newItem(files, titles, descriptions, types, i);
				if (item.type.isPlaylist()) {
					expanding = true;
					try {
						// The playlist entry itself is never added; only the tracks read from it
						// are.
						readPlaylist(item.uri);
					} catch (IOException e) {
						// A failure to fetch one playlist skips it, and the loop goes on with the
						// next entry.
						e.printStackTrace();
					} finally {
						expanding = false;
					}
				}
				else {
					add(item);
				}
			}
			// Cleared after the loop, also when it ended through a cancel.
			started = false;
			return this;
		}

		/**
		 * The public fields are copied at build time. Tracks added earlier kept the artist and
		 * album that held when add ran, so set those two before addTracks.
		 */
		public Playlist build() {
			playlist.folder = folder;
			playlist.baseUri = baseUri;
			playlist.album = album;
			playlist.artist = artist;
			playlist.defaultTrackType = defaultTrackType;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * True while addTracks runs.
		 */
		public boolean isStarted() {
			return started;
		}

		/**
		 * True while a playlist entry is being read.
		 */
		public boolean isExpanding() {
			return expanding;
		}

		private void readPlaylist(String entry) throws IOException {
			// A relative entry resolves against baseUri: a base ending in music/list.html with the
			// entry radio.m3u gives music/radio.m3u.
			URL url = baseUri != null && baseUri.length() > 0 ? new URL(new URL(baseUri), entry) : new URL(entry);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				boolean pls = false;
				String title = "";
				// PLS entries by number, each {file, title}, added in number order at the end.
				TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					// Strips byte-order marks, which would otherwise hide a leading [playlist] or
					// #EXTINF.
					line = line.replace("\uFEFF", "").trim();
					// Once a [playlist] header is seen, every later line is read as PLS, and M3U
					// parsing stops for the rest of the file.
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					}
					else if (pls) {
						Matcher matcher = PLS_LINE.matcher(line);
						if (matcher.matches()) {
							Integer number = Integer.valueOf(matcher.group(2));
							String[] plsEntry = plsEntries.get(number);
							if (plsEntry == null) {
								// A Title line may come before its File line; the file slot stays
								// null until one is seen, and the title defaults to "".
								plsEntry = new String[] {null, ""};
								plsEntries.put(number, plsEntry);
							}
							// A repeated FileN or TitleN line overwrites the earlier value.
							plsEntry[matcher.group(1).equalsIgnoreCase("File") ? 0 : 1] = matcher.group(3).trim();
						}
					}
					else if (line.startsWith("#EXTINF:")) {
						// #EXTINF:-1,Title gives the title of the next track line.
						int comma = line.indexOf(',');
						// "#EXTINF:-1,Artist - Song" gives the title "Artist - Song"; a line with
						// no comma clears the pending title.
						title = comma < 0 ? "" : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						addListedTrack(url, line, title);
						title = "";
					}
				}
				// TreeMap iteration gives ascending numbers, so File2 comes before File10 whatever
				// order the lines had.
				for (String[] plsEntry : plsEntries.values()) {
					// Entries that have only a Title are dropped.
					if (!cancelled && plsEntry[0] != null) {
						addListedTrack(url, plsEntry[0], plsEntry[1]);
					}
				}
			} finally {
				reader.close();
			}
		}

		// A listed track is REMOTE unless the playlist sets a default track type.
		private void addListedTrack(URL playlistUrl, String location, String title) {
			String uri;
			try {
				// A location resolves against the playlist's own URL, not against baseUri; an
				// absolute location stays as it is.
				uri = new URL(playlistUrl, location).toString();
			} catch (MalformedURLException e) {
				// A location that cannot form a URL, such as one with an unknown scheme, is kept
				// as written.
				uri = location;
			}
			add(new AudioItem(uri, title, "", defaultTrackType != null ? defaultTrackType : AudioItem.Type.REMOTE));
		}

		// Added tracks share the playlist's artist and album.
		private void add(AudioItem item) {
			item.artist = artist;
			item.album = album;
			playlist.items.add(item);
		}
	}
}
