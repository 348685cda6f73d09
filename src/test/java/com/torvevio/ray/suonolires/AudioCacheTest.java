/*
 * setUp starts an HTTP server on a free loopback port and registers recorder for the cache and
 * downloader broadcasts. Each test sends intents to AudioCacheService and waits with host.runUntil
 * until events shows the expected broadcast. The whole events list is then compared, so the order
 * of status changes and broadcasts is part of what is checked. tearDown unregisters the recorder
 * first and lets a held slow response finish, so the server can stop.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: AudioCacheService's DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents
 * run through FileDownloader, AudioCacheSaver and AudioCacheLoader against a local HTTP server, and
 * a screen bound to the cache clears the cached flag of a track whose file is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of every action and extra name the tests build.
	 */
	private static final String P = "com.torvevio.ray.suonolires.";
	/**
	 * Byte i is i * 7 cut to a byte, so a shifted or truncated copy fails assertArrayEquals; the
	 * 3000 length is also the progress the notification must reach.
	 */
	private static final byte[] TRACK = new byte[3000];

	static {
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) (i * 7);
		}
	}

	private Host host;
	private HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private String base;
	/**
	 * Written by server threads and read by the test thread, hence a copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Holds back the rest of /slow.mp3 until a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/** What the broadcasts said, in order: "=STATE" for STATUS_CHANGE, "~X" for FileDownloader's X. */
	private final List<String> events = new ArrayList<>();
	private Notification progress;
	/**
	 * The first service start queued when DOWNLOADED arrives, and whether the final file already
	 * existed at that moment.
	 */
	private Intent autoplay;
	private boolean autoplayFileIn;

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// name is the part after the last dot, e.g. "...FileDownloader.broadcast.PROGRESS"
			// gives "PROGRESS".
			String name = action.substring(action.lastIndexOf('.') + 1);
			// Progress only updates the kept notification and adds no event, so the lists do not
			// depend on how many progress reports arrive.
			if (action.startsWith(P + "FileDownloader") && name.equals("PROGRESS")) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
			} else if (action.startsWith(P + "FileDownloader")) {
				events.add("~" + name);
			} else if (name.equals("STATUS_CHANGE")) {
				events.add("=" + intent.getStringExtra(P + "extra.STATUS"));
			} else if (name.equals("ERROR")) {
				events.add("ERROR:" + intent.getStringExtra(P + "extra.FILE"));
			} else if (name.equals("SAVED") || name.equals("LOADED")) {
				events.add(name + ":" + intent.getStringExtra(P + "extra.FILENAME"));
			} else {
				// Only the first DOWNLOADED is examined; peekNextStartedService reads the queued
				// start without taking it.
				if (name.equals("DOWNLOADED") && autoplay == null) {
					autoplay = shadowOf(host.app).peekNextStartedService();
					autoplayFileIn = new File(intent.getStringExtra(P + "extra.TO_PATH")).exists();
				}
				events.add(name);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			boolean slow = path.equals("/slow.mp3");
			// /page.mp3 answers with HTML, /slow.mp3 with 3 << 20 = 3145728 zero bytes, and every
			// other path with TRACK.
			byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes("UTF-8") : slow ? new byte[3 << 20] : TRACK;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=UTF-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The slow response sends its first 65536 bytes and flushes them, so the client's
				// temp file grows, then waits up to 20 s for release before sending the rest.
				int first = slow ? 65536 : body.length;
				out.write(body, 0, first);
				if (slow) {
					out.flush();
					release.await(20, TimeUnit.SECONDS);
					out.write(body, first, body.length - first);
				}
			} catch (IOException | InterruptedException ex) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		record();
	}

	private void record() {
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// An intent matches only if the filter lists each of its categories, so this covers
		// senders that add CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		host.service(AudioCacheService.class).onDestroy();
		// Lets a held /slow.mp3 handler finish before the server stops.
		release.countDown();
		server.stop(0);
		executor.shutdownNow();
	}

	@Test
	public void downloadIsCachedSavedLoadedAndDeleted() throws Exception {
		AudioCacheService cache = bind();
		cache.setCurrentFile("audio_cache.dat");
		// setCurrentFile alone already yields an ERROR broadcast, which is the first entry of the
		// expected list.
		assertTrue(host.runUntil(() -> events.contains("ERROR:"), 10000));
		String uri = base + "/track.mp3";
		Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1);
		// The PLAY intent for track index 1 is passed as AUTOPLAY_INTENT; the asserts below find
		// it started once DOWNLOADED is broadcast, with the file already in place.
		host.app.startService(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
			.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
		assertTrue(host.runUntil(() -> events.contains("SAVED:audio_cache.dat"), 10000));
		// Each status change comes just before its matching broadcast, and the cache is saved to
		// the current file after the download without a separate request.
		assertEquals(Arrays.asList("ERROR:", "=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "SAVED:audio_cache.dat"), events);
		assertEquals(Collections.singletonList("/track.mp3 audio/*"), requests);
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(host.app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(uri).state);
		assertTrue(cache.getCacheItem(uri).cached);
		assertEquals(AudioCacheService.AUDIO_CACHE_CHANNEL_ID, progress.getChannelId());
		assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The last progress report equals the 3000-byte body length.
		assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(AudioService.ACTION_PLAY, autoplay.getAction());
		assertEquals(1, autoplay.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertTrue(autoplayFileIn);

		File saved = host.app.getFileStreamPath("audio_cache.dat");
		// With the saved file gone, only a fresh SAVE_CACHE can make it exist again.
		assertTrue(saved.delete());
		events.clear();
		host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		assertTrue(host.runUntil(() -> events.contains("SAVED:audio_cache.dat"), 10000));
		assertTrue(saved.exists());

		// A new process: the service is gone and no map is left in memory.
		cache.onDestroy();
		// The recorder was registered on the old host's app, so it is registered again on the new
		// one.
		host = new Host();
		record();
		events.clear();
		AudioCacheService again = bind();
		assertNotSame(cache, again);
		again.setCurrentFile("audio_cache.dat");
		host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
			.putExtra(P + "extra.FILENAME", "audio_cache.dat"));
		assertTrue(host.runUntil(() -> events.contains("LOADED:audio_cache.dat"), 10000));
		// Loading gives just LOADED, with no status changes, and restores the item's state and
		// path.
		assertEquals(Collections.singletonList("LOADED:audio_cache.dat"), events);
		assertEquals(CacheItem.State.DOWNLOADED, again.getCacheItem(uri).state);
		assertEquals(file.getPath(), again.getItemPath(uri));
		assertTrue(again.isItemReady(uri));

		events.clear();
		host.app.startService(cacheIntent("DOWNLOAD", uri));
		assertTrue(host.runUntil(() -> events.contains("ALREADY_IN_CACHE"), 10000));
		// A cached item is not fetched again: the request count stays at 1 and no foreground
		// notification is shown.
		assertEquals(Arrays.asList("=READY", "ALREADY_IN_CACHE"), events);
		assertEquals(1, requests.size());
		assertNull(shadowOf(again).getLastForegroundNotification());

		events.clear();
		host.app.startService(cacheIntent("DELETE", uri));
		assertTrue(host.runUntil(() -> events.contains("DELETED"), 10000));
		assertEquals(Collections.singletonList("DELETED"), events);
		// DELETE removes the file and clears the cached flag, while getCacheItem still returns the
		// item.
		assertFalse(file.exists());
		assertFalse(again.getCacheItem(uri).cached);
	}

	@Test
	public void htmlIsRefusedAndCancelStopsASlowDownload() throws Exception {
		AudioCacheService cache = bind();
		String page = base + "/page.mp3";
		host.app.startService(cacheIntent("DOWNLOAD", page));
		// Content type text/html is refused even though the path ends in .mp3, and no file is left
		// at the item path.
		assertTrue(host.runUntil(() -> events.contains("=ERROR"), 10000));
		assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=ERROR",
			"ERROR:Unacceptable content type text/html for " + page), events);
		assertEquals(CacheItem.State.ERROR, cache.getCacheItem(page).state);
		assertFalse(new File(cache.getItemPath(page)).exists());

		events.clear();
		String slow = base + "/slow.mp3";
		host.app.startService(cacheIntent("DOWNLOAD", slow));
		// Waiting for bytes in the temp file makes sure the cancel lands in the middle of the
		// body.
		assertTrue(host.runUntil(() -> new File(cache.getItemTempPath(slow)).length() > 0, 10000));
		File temp = new File(cache.getItemTempPath(slow));
		cache.cancelDownload(slow);
		host.deliver();
		release.countDown();
		// The downloader notices the cancel at its next progress report; the CANCEL intent it queued
		// is handled before the next download.
		assertTrue(host.runUntil(() -> Collections.frequency(events, "~CANCELLED") == 2, 10000));
		String track = base + "/track.mp3";
		host.app.startService(cacheIntent("DOWNLOAD", track));
		assertTrue(host.runUntil(() -> events.contains("DOWNLOADED"), 10000));
		// The first "~CANCELLED" and the "=CANCELLED" come from the slow download; the second
		// "~CANCELLED" is the queued CANCEL, handled before the track download starts.
		assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "~CANCELLED", "=CANCELLED", "~CANCELLED",
			"=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), events);
		assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(slow).state);
		// A cancelled download leaves neither the temp file nor a final file.
		assertFalse(temp.exists());
		assertFalse(new File(cache.getItemPath(slow)).exists());
	}

	@Test
	public void firstCacheFileKeepsEarlierDownloadAndDeleteOutlivesTheService() throws Exception {
		AudioCacheService cache = bind();
		String uri = base + "/track.mp3";
		host.app.startService(cacheIntent("DOWNLOAD", uri));
		// The download runs before any cache file is chosen.
		assertTrue(host.runUntil(() -> events.contains("DOWNLOADED"), 10000));
		// The first cache file chosen takes in what was downloaded before it.
		cache.setCurrentFile("audio_cache.dat");
		assertTrue(cache.isItemReady(uri));
		File file = new File(cache.getItemPath(uri));
		// The delete ends after the service is gone.
		assertTrue(cache.deleteCachedFile(uri));
		cache.onDestroy();
		assertTrue(host.runUntil(() -> events.contains("DELETED"), 10000));
		assertFalse(file.exists());
	}

	@Test
	public void screenClearsCachedFlagOfRemovedFile() throws Exception {
		// The saved cache as AudioCacheLoader registers it: ocean's file is there, rain's was removed.
		AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		// Ocean's file is written; rain's path points to a file that is never created.
		File kept = new File(saved.getDirectory(), "ocean.wav");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), TRACK);
		saved.setPath("ocean_waves.wav", kept.getPath());
		saved.setFlag("ocean_waves.wav", true);
		saved.setPath("rain.wav", new File(saved.getDirectory(), "rain.wav").getPath());
		saved.setFlag("rain.wav", true);
		AudioCacheService.putCache("audio_cache.dat", saved);
		ActivityController<Audio487914> controller = Robolectric.buildActivity(Audio487914.class).setup();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Starting the screen is enough for rain's cached flag to be cleared, while ocean's stays
		// set.
		assertTrue(host.runUntil(() -> !cache.getCacheItem("rain.wav").cached, 10000));
		assertTrue(cache.getCacheItem("ocean_waves.wav").cached);
		controller.pause().stop().destroy();

		// Audio487924's playlist comes from its manager, expanded on the first start and loaded on the next.
		String remote = "http://localhost:18765/track.mp3";
		// The remote track's path points to a file that is never written.
		saved.setPath(remote, new File(saved.getDirectory(), "track.mp3").getPath());
		for (int i = 0; i < 2; i++) {
			// The flag is set again each round, so each start has to clear it anew.
			cache.setItemFlag(remote, true);
			ActivityController<Audio487924> screen = Robolectric.buildActivity(Audio487924.class).setup();
			assertTrue(host.runUntil(() -> !cache.getCacheItem(remote).cached, 10000));
			screen.pause().stop().destroy();
		}
	}

	private Intent cacheIntent(String action, String uri) {
		// Explicit intent to AudioCacheService with the uri as FROM_URI.
		return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
			.putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * The cache service as a screen gets it: bound, read from the binder's serviceRef.
	 */
	private AudioCacheService bind() {
		// A one-element array lets the anonymous connection hand back the service; if none arrives
		// within 5000 ms, null is returned.
		final AudioCacheService[] bound = new AudioCacheService[1];
		host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.runUntil(() -> bound[0] != null, 5000);
		return bound[0];
	}
}
