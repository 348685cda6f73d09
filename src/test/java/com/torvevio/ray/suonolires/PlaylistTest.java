/*
 * Checks the track lists of Audio487914 and Audio487924 and both playlist manager services, using
 * a local HTTP server and the app's files folder. setUp serves an eight-show M3U on port 18765 and
 * records every manager broadcast in heard as its action suffix plus status. Tests drive
 * activities or start manager services, then compare heard through awaitHeard, which clears it, so
 * each check sees only the broadcasts since the previous one. Every activity built through start
 * is destroyed in tearDown before the server stops.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Both screens' track lists, the managers' load, expand, save and cancel, share and go to current
 * track. Audio487924's data names http://localhost:18765/list.m3u, served here with eight shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String PKG = "com.torvevio.ray.suonolires.";
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	private static final String JSON_924 = "Audio487924_playlist.json";
	private static final String[] SCREENS = {"Audio487914", "Audio487924"};

	private Host host;
	/**
	 * Filled by the broadcast receiver and emptied by awaitHeard; each entry is the action's last
	 * dot-separated part, with ":STATUS" appended when the intent carries that extra.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Every controller built by start, kept so tearDown can destroy the ones a test left open.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (int i = 1; i <= 8; i++) {
			m3u.append("#EXTINF:-1,Show ").append(i).append("\nshow").append(i).append(".mp3\n");
		}
		byte[] body = m3u.toString().getBytes("UTF-8");
		// Port 18765 may still be held by another test's server, so binding is retried up to 300
		// times with 200 ms sleeps, about a minute, before the BindException is rethrown.
		for (int tries = 300; server == null; Thread.sleep(200)) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
			} catch (BindException ex) {
				if (--tries == 0) {
					throw ex;
				}
			}
		}
		server.createContext("/list.m3u", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// One filter covers both screens' five broadcasts; with the DEFAULT category added,
		// broadcasts that carry CATEGORY_DEFAULT still match.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String screen : SCREENS) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, an action ending in .broadcast.PLAYLIST_NOT_LOADED with STATUS
				// STALE is recorded as PLAYLIST_NOT_LOADED:STALE; both screens' actions map to the
				// same entries.
				heard.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			// Some tests destroy a screen themselves, and the isDestroyed check keeps it from
			// being destroyed twice.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		server.stop(0);
	}

	@Test
	public void listsTracksSharesATrackAndGoesToCurrent() {
		Audio487914 activity = start(Audio487914.class).get();
		host.deliver();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals("[Rain, Ocean Waves, Forest Birds]", titles(list));

		// The artist, album and year are set on the adapter's own item, so the share text gains
		// the parenthesised part.
		AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1);
		item.artist = "Sea";
		item.album = "Coast";
		item.year = "2021";
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(1).createContextMenu(menu);
		assertEquals("Ocean Waves", menu.getHeaderTitle().toString());
		// Share is the last context-menu entry and belongs to group 4.
		MenuItem share = menu.getItem(menu.size() - 1);
		assertEquals(4, share.getGroupId());
		activity.onContextItemSelected(share);
		assertEquals("Listening to Ocean Waves (Sea, Coast, 2021)", sharedText(activity));

		// With nothing playing, going to the current track only shows a toast.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuShareSendsTheCurrentItemWhenNothingPlays() {
		Audio487924 activity = start(Audio487924.class).get();
		// A first start finds no saved file (NOT_FOUND), so the manager expands and saves the list
		// before any row is clicked.
		awaitHeard("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// Row 1, Evening Podcast, becomes the current item on click; after stop the service is not
		// prepared, yet share still names it, without artist, album or year.
		host.deliver();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.deliver();
		assertFalse(host.service(AudioService.class).isPrepared());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Evening Podcast", sharedText(activity));
	}

	@Test
	public void expandableListIsExpandedSavedRefreshedLoadedAndReexpandedWhenStale() throws Exception {
		ActivityController<Audio487924> first = start(Audio487924.class);
		awaitHeard("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
		assertEquals(PlaylistStatus.SAVED, Audio487924_PlaylistManager.readStatus(host.app));
		// The list has eleven items: the three rows of the titles check come first and the eight
		// shows follow from index 3, as item 3 of the saved JSON shows.
		JSONObject item = new JSONObject(read(JSON_924)).getJSONArray("items").getJSONObject(3);
		assertEquals("http://localhost:18765/show1.mp3 Show 1", item.getString("uri") + " " + item.getString("title"));
		RecyclerView list = first.get().findViewById(R.id.recycler);
		assertEquals(11, list.getAdapter().getItemCount());
		assertEquals("[Studio Jingle, Evening Podcast, Live Radio]", titles(list));

		MenuItem refresh = ((Toolbar) first.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// While the refresh runs, its action view is expanded; it collapses once the
		// expand-and-save pair has been heard.
		first.get().onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		awaitHeard("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
		assertFalse(refresh.isActionViewExpanded());

		// The first fully shown row is kept on pause and comes back on the next start.
		((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(4, 0);
		host.advance(50);
		first.pause();
		// getPreferences(0) is the activity's private preference file, where the pause stored the
		// row index.
		assertEquals(4, first.get().getPreferences(0).getInt("listIndex", -1));
		first.stop().destroy();
		// Destroying the screen saves the playlist once more.
		awaitHeard("[PLAYLIST_SAVED]");

		ActivityController<Audio487924> second = start(Audio487924.class);
		// The second start loads the saved file instead of expanding it; FRESH is waited for
		// first, then LOADED and a further SAVED are expected.
		assertTrue(host.runUntil(() -> Audio487924_PlaylistManager.readStatus(host.app) == PlaylistStatus.FRESH, 20000));
		awaitHeard("[PLAYLIST_LOADED, PLAYLIST_SAVED]");
		list = second.get().findViewById(R.id.recycler);
		host.advance(50);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		// Index 4 is Show 2, since Show 1 sits at index 3.
		assertEquals(4, rows.findFirstCompletelyVisibleItemPosition());
		assertEquals("Show 2", ((TextView) rows.findViewByPosition(4).findViewById(R.id.row_title)).getText().toString());
		second.pause().stop().destroy();
		awaitHeard("[PLAYLIST_SAVED]");

		// A save time two days back makes the next start treat the file as STALE and expand it
		// again.
		age(JSON_924);
		start(Audio487924.class);
		awaitHeard("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
	}

	@Test
	public void audio487914ManagerExpandsSavesAndLoads() throws Exception {
		// A playlist with id mine becomes Audio487914's current one; the EXPAND intent then fills
		// it from Audio487924's resource arrays and, because of SAVE_AFTER_EXPANDING, writes
		// mine.json.
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.id = "mine";
		Audio487914_PlaylistManager.setCurrentPlaylist(builder.build());
		host.app.startService(intent(SCREENS[0], "EXPAND", "mine.json")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio487924_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio487924_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio487924_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio487924_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		awaitHeard("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]");
		assertEquals(PlaylistStatus.SAVED, Audio487914_PlaylistManager.readStatus(host.app));
		Playlist expanded = Audio487914_PlaylistManager.getCurrentPlaylist();
		// Three asset tracks plus eight shows give 11 items, so index 10 is the last show, Show 8.
		assertEquals("mine 11 Show 8", expanded.id + " " + expanded.size() + " " + expanded.getItem(10).title);

		// A MAX_AGE_MILLISECS of 86400000 is one day: the fresh file loads and matches what was
		// expanded, while after age makes it two days old, the same intent reports STALE.
		Intent load = intent(SCREENS[0], "LOAD", "mine.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		host.app.startService(load);
		awaitHeard("[PLAYLIST_LOADED]");
		assertEquals(PlaylistStatus.FRESH, Audio487914_PlaylistManager.readStatus(host.app));
		assertTrue(Audio487914_PlaylistManager.getCurrentPlaylist().matches(expanded));

		age("mine.json");
		host.app.startService(load);
		awaitHeard("[PLAYLIST_NOT_LOADED:STALE]");
	}

	@Test
	public void managersRefuseLoadWithoutFilenameOrPlaylistAndCancelRunningLoad() throws Exception {
		// text.json holds no JSON, so a LOAD of it ends in PLAYLIST_NOT_LOADED with ERROR_LOADING,
		// unlike a LOAD with no FILENAME extra, which broadcasts ERROR.
		Files.write(new File(host.app.getFilesDir(), "text.json").toPath(), "no playlist".getBytes("UTF-8"));
		for (final String screen : SCREENS) {
			host.app.startService(intent(screen, "LOAD", null));
			awaitHeard("[ERROR:ERROR_LOADING]");
			host.app.startService(intent(screen, "LOAD", "text.json"));
			awaitHeard("[PLAYLIST_NOT_LOADED:ERROR_LOADING]");
			assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));

			// A pipe as the saved file holds the load in its read until the cancel has come.
			final File pipe = new File(host.app.getFilesDir(), screen + ".json");
			// mkfifo must exist on the machine running the tests; a zero exit means the named pipe
			// was made.
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
			host.app.startService(intent(screen, "LOAD", pipe.getName()));
			// CANCEL is sent only after LOADING is seen, so it reaches a load already under way.
			assertTrue(host.runUntil(() -> status(screen) == PlaylistStatus.LOADING, 20000));
			host.app.startService(intent(screen, "CANCEL", null));
			host.deliver();
			// Opening the pipe for writing lets the blocked read finish; the daemon flag keeps a
			// writer that never meets a reader from holding the JVM open, and its errors are
			// ignored.
			Thread writer = new Thread(() -> {
				try (FileOutputStream out = new FileOutputStream(pipe)) {
					out.write("{}".getBytes("UTF-8"));
				} catch (Exception ignored) {
				}
			});
			writer.setDaemon(true);
			writer.start();
			// Although the read then gets a valid {}, the earlier cancel decides the outcome and
			// CANCELLED_LOADING is broadcast.
			awaitHeard("[ERROR:CANCELLED_LOADING]");
			assertEquals(PlaylistStatus.CANCELLED_LOADING, status(screen));
		}
	}

	private <T extends Activity> ActivityController<T> start(Class<T> cls) {
		// Runs the screen up to visible and records it for tearDown.
		ActivityController<T> screen = Robolectric.buildActivity(cls).setup();
		screens.add(screen);
		return screen;
	}

	private PlaylistStatus status(String screen) {
		return SCREENS[0].equals(screen) ? Audio487914_PlaylistManager.readStatus(host.app)
			: Audio487924_PlaylistManager.readStatus(host.app);
	}

	private Intent intent(String screen, String action, String filename) {
		// Builds an explicit intent for the screen's manager service from PKG, the screen,
		// ".PlaylistManager.action." and the name; a null filename leaves FILENAME out, as the
		// refusal test needs.
		Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + action, null, host.app,
			SCREENS[0].equals(screen) ? Audio487914_PlaylistManager.class : Audio487924_PlaylistManager.class);
		return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
	}

	// Waits for the broadcasts heard since the last call, then forgets them.
	private void awaitHeard(String expected) {
		// The expected count is the number of comma-separated entries, for example three for "[A,
		// B, C]"; the wait's result is ignored, so a shortfall shows up as a mismatched list in
		// the assertion below.
		host.runUntil(() -> heard.size() >= expected.split(",").length, 20000);
		host.deliver();
		assertEquals(expected, heard.toString());
		heard.clear();
	}

	// Saved two days ago.
	private void age(String name) throws Exception {
		JSONObject json = new JSONObject(read(name));
		// 2 * 86400000 ms is 172800000 ms, two days, which is beyond the one-day MAX_AGE used
		// above.
		json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(new File(host.app.getFilesDir(), name).toPath(), json.toString().getBytes("UTF-8"));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(host.app.getFilesDir(), name).toPath()), "UTF-8");
	}

	private String titles(RecyclerView list) {
		// Only laid-out child views are read, not every adapter item, so the result holds just the
		// rows on screen, three in these tests.
		host.advance(50);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles.toString();
	}

	private static String sharedText(Activity activity) {
		// Takes the next activity the screen started, which must be a send intent, and returns its
		// text.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
