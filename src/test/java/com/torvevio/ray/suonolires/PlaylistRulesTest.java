/*
 * Checks the rules under Playlist apart from any service or screen. A fresh list built from
 * Audio487914's resource arrays is moved through next, previous and shuffle under each repeat
 * mode. The same list is saved to the app's files folder and read back field by field. The
 * expander reads M3U and PLS lists from a local HTTP server on a free port, and checks which
 * resource arrays count as expandable.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules under the playlists: the play order by repeat and shuffle, the saved JSON, and the
 * expander reading M3U and PLS lists from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a new list from four parallel resource arrays on each call, so a second call yields
	 * an unshuffled copy to compare against; path comes back as the folder.
	 */
	private Playlist relaxingSounds() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio487914/playlist_0";
		return builder.fromResources(app, R.array.Audio487914_track_files, R.array.Audio487914_track_titles,
			R.array.Audio487914_track_descriptions, R.array.Audio487914_track_types).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		Playlist playlist = relaxingSounds();
		playlist.setCurrentIndex(2);
		// At the last of three tracks with repeat off, an automatic advance returns null and stays
		// put, while a manual one wraps to track 0.
		assertNull(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Rain", playlist.next(Playlist.AdvanceReason.MANUAL).title);
		assertEquals("Forest Birds", playlist.previous().title);
		playlist.repeatMode = Playlist.Repeat.ONE_TRACK;
		// ONE_TRACK repeats the track only on automatic advance; manual next still moves on.
		assertEquals("Forest Birds", playlist.next(Playlist.AdvanceReason.AUTOMATIC).title);
		assertEquals("Rain", playlist.next(Playlist.AdvanceReason.MANUAL).title);
		playlist.repeatMode = Playlist.Repeat.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertEquals("Rain", playlist.next(Playlist.AdvanceReason.AUTOMATIC).title);
		playlist.setCurrentIndex(3);
		// Index 3 is outside a three-track list and is stored as -1.
		assertEquals(-1, playlist.getCurrentIndex());

		// A new order leads with the current track and plays every other one before it comes back.
		playlist.shuffleMode = Playlist.Shuffle.SHUFFLE;
		playlist.setCurrentIndex(1);
		// The new order starts at track 1, so three manual steps visit the other two tracks and
		// end on 1 again.
		playlist.shuffle();
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.hasSameOrder(relaxingSounds()));
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(1, (int) played.get(2));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
		// previous steps back along the shuffled order, to the second track played.
		playlist.previous();
		assertEquals(played.get(1), Integer.valueOf(playlist.getCurrentIndex()));
	}

	@Test
	public void storeWritesAndReadsThePlaylistJson() throws Exception {
		Playlist playlist = relaxingSounds();
		playlist.id = "sounds";
		playlist.name = "Relaxing Sounds";
		playlist.repeatMode = Playlist.Repeat.ALL_TRACKS;
		playlist.shuffleMode = Playlist.Shuffle.SHUFFLE;
		playlist.playerState = AudioService.State.Playing;
		playlist.getItem(0).artist = "Sky";
		playlist.getItem(0).year = "2020";
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist);
		store.save(app, "sounds.json");
		// save completes within the call, leaving the store in DONE.
		assertEquals(Playlist.PlaylistStore.StoreMode.DONE, store.mode);

		Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
		reader.load(app, "sounds.json");
		assertEquals(Playlist.PlaylistStore.StoreMode.DONE, reader.mode);
		assertEquals(store.savedTimeMillis, reader.savedTimeMillis);
		Playlist copy = reader.toPlaylist(app);
		AudioItem rain = copy.getItem(0);
		// The fields are joined by spaces; the player state comes back as Stopped although Playing
		// was set, and item 0 keeps its artist and year.
		assertEquals("sounds Relaxing Sounds Audio487914/playlist_0 ALL_TRACKS SHUFFLE Stopped 2 rain.wav Rain Sky 2020 ASSET",
			copy.id + " " + copy.name + " " + copy.folder + " " + copy.repeatMode + " " + copy.shuffleMode + " "
			+ copy.playerState + " " + copy.getCurrentIndex() + " " + rain.uri + " " + rain.title + " "
			+ rain.artist + " " + rain.year + " " + rain.type);
		assertTrue(copy.matches(playlist));
		assertTrue(copy.hasSameOrder(playlist));

		try {
			// A missing file throws FileNotFoundException from load, while a file that can't be
			// parsed only marks the store failed.
			new Playlist.PlaylistStore().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes("UTF-8"));
		Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
		bad.load(app, "bad.json");
		assertTrue(bad.hasFailed());
	}

	@Test
	public void expanderAddsM3uAndPlsTracksAndSkipsAnUnreadableList() throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs do not collide.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The blank line is skipped, the relative entry resolves against the list's URL, and the
		// absolute entry keeps an empty title.
		serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,Morning\nmorning.mp3\n\nhttp://example.org/noon.mp3\n");
		// The PLS entries are out of order and come back by number: One, then Two.
		serve(server, "/b.pls", "[playlist]\nFile2=two.mp3\nTitle2=Two\nFile1=one.mp3\nTitle1=One\nNumberOfEntries=2\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		List<String> rows = new ArrayList<>();
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("radio", "Radio");
			expander.album = "Live";
			// gone.m3u has no handler, so the server answers 404 and the list adds no tracks
			// without failing the build.
			Playlist playlist = expander.addTracks(
				new String[] {"intro.wav", base + "a.m3u", base + "gone.m3u", base + "b.pls"},
				new String[] {"Intro", "A", "Gone", "B"}, new String[] {"Hello", "", "", ""},
				new String[] {"asset", "playlist", "playlist", "pls"}).build();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				rows.add(item.uri + " " + item.title + " " + item.type + " " + item.album);
			}
			assertEquals("radio Radio", playlist.id + " " + playlist.name);
			assertFalse(expander.isStarted());
		} finally {
			server.stop(0);
		}
		// Every row gets the expander's album, and the types come out as ASSET or REMOTE.
		assertEquals(Arrays.asList("intro.wav Intro ASSET Live", base + "morning.mp3 Morning REMOTE Live",
			"http://example.org/noon.mp3  REMOTE Live", base + "one.mp3 One REMOTE Live", base + "two.mp3 Two REMOTE Live"), rows);
		// Whether a list is expandable is decided from each list's types and files arrays; only
		// Audio487924's qualifies.
		assertFalse(Playlist.isExpandable(app, R.array.Audio487914_track_types, R.array.Audio487914_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio487924_track_types, R.array.Audio487924_track_files));
	}

	/**
	 * The body is encoded once; each request gets its exact length and is closed after writing.
	 */
	private static void serve(HttpServer server, String path, String text) throws Exception {
		byte[] body = text.getBytes("UTF-8");
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}
}
