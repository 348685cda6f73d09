/*
 * Drives both player screens end to end against a real AudioService run through Host. start()
 * builds a screen and waits until its list has rows; the tests then act with clicks, row taps,
 * seek-bar drags and menu items, each followed by host.deliver so started intents and posted work
 * run. listen() records every service broadcast in heard as "ACTION:value", and tests clear it
 * before the steps they check. serve() opens the local HTTP server that Audio487924's list needs,
 * and tearDown stops it. Replacing host with a new Host stands for a new process.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player bar, transport, repeat and shuffle of both screens with AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Replaced during a test to model a process restart; JUnit builds a new test instance, and so
	 * a new Host, for every test.
	 */
	private Host host = new Host();
	private HttpServer server;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	/**
	 * Each entry is the action's last dot-separated part, a colon, then the state, the error text,
	 * or the track index (-1 when none is sent).
	 */
	private final List<String> heard = new ArrayList<>();

	@After
	public void tearDown() {
		// Only tests that called serve() have a server to stop.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void playerBarAndTransportOn487914() {
		listen();
		start(Audio487914.class, new Intent());
		AudioService service = host.service(AudioService.class);
		// Nothing plays: next and previous only move the list cursor, and play starts there.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		click(R.id.next);
		// Polled, because the row's activated mark follows the service's update rather than the
		// click itself.
		assertTrue(host.runUntil(() -> row(1).isActivated(), 5000));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.play);
		assertTrue(host.runUntil(service::isPlaying, 5000));
		assertEquals("Ocean Waves", text(R.id.track_title));
		// Pause shows play and blinks the time; play resumes the same track.
		heard.clear();
		click(R.id.pause);
		assertTrue(host.runUntil(service::isPaused, 5000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Each half-second step of the looper clock toggles the time view: 500 ms hides it, the
		// next 500 ms shows it again.
		host.advance(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(host.runUntil(service::isPlaying, 5000));
		assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), heard);
		// A tapped row plays; previous and next move to the neighbouring track.
		row(2).performClick();
		playing(service, 2, "Forest Birds");
		click(R.id.prev);
		playing(service, 1, "Ocean Waves");
		click(R.id.next);
		playing(service, 2, "Forest Birds");
		// Dragging the seek bar moves the position.
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The usable track width is the bar's width without its left and right padding.
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		drag(bar, bar.getPaddingLeft() + width / 2);
		// Integer width / 2 matches the pixel that drag() reaches; e.g. width 101 gives 50 / 101 ×
		// 65000 = 32178.2, rounded to 32178 ms.
		int position = Math.round((float) (width / 2) / width * Host.DURATION);
		assertEquals(position, service.getPosition());
		assertEquals(TimeFormat.format(position), text(R.id.time_current));
		// Repeat one track replays the finished track.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		heard.clear();
		// Moving the clock by the whole track length ends it; under ONE_TRACK the service prepares
		// track 2 again.
		host.advance(Host.DURATION);
		assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED:2", "STATE_CHANGED:Playing"), heard);
		playing(service, 2, "Forest Birds");
		// Stop in the menu.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		assertTrue(host.runUntil(service::isStopped, 5000));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The modes survive a restart of the screen and reach a new service; AutoPlayTrack plays its track.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		// The modes are stored as enum names in the preferences file named after AudioActivity's
		// full class name.
		SharedPreferences prefs = host.app.getSharedPreferences("com.torvevio.ray.suonolires.AudioActivity", 0);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// The screen is torn down and a new Host starts, so the earlier service is not reused.
		controller.pause().stop().destroy();
		host = new Host();
		start(Audio487914.class, new Intent().putExtra("AutoPlayTrack", 1));
		AudioService restarted = host.service(AudioService.class);
		assertNotSame(service, restarted);
		playing(restarted, 1, "Ocean Waves");
		assertEquals(Playlist.Repeat.ONE_TRACK, restarted.getRepeatMode());
		assertEquals(Playlist.Shuffle.SHUFFLE, restarted.getShuffleMode());
	}

	@Test
	public void autoPlayRepeatShuffleAndErrorOn487924() throws Exception {
		serve();
		listen();
		start(Audio487924.class, new Intent().putExtra("AutoPlayTrack", 1));
		AudioService service = host.service(AudioService.class);
		playing(service, 1, "Evening Podcast");
		// Repeat all (the button's second step) wraps from the last track to the first.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		row(3).performClick();
		playing(service, 3, "Monday Show");
		// The clock passes the end of track 3, the last one, and repeat-all wraps to track 0.
		host.advance(Host.DURATION);
		playing(service, 0, "Studio Jingle");
		// Shuffle on: next plays the playlist's shuffled order, each track once.
		click(R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.Shuffle.SHUFFLE, playlist.shuffleMode);
		// A new order is drawn on each switch on; one in 6 is the list order.
		List<Integer> order = walk(playlist);
		// Switching shuffle off and on draws a new order; 21 draws all in list order would have a
		// chance of (1/6)^21.
		for (int i = 0; i < 20 && order.equals(Arrays.asList(1, 2, 3, 0)); i++) {
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
			order = walk(playlist);
		}
		assertNotEquals(Arrays.asList(1, 2, 3, 0), order);
		// The current track, 0, leads the shuffled order, so it comes back only after the other
		// three.
		assertEquals(Integer.valueOf(0), order.get(3));
		assertTrue(order.containsAll(Arrays.asList(0, 1, 2, 3)));
		// The four next clicks must follow the recorded order track by track.
		for (int i = 0; i < 4; i++) {
			click(R.id.next);
			playing(service, order.get(i), playlist.getItem(order.get(i)).title);
		}
		// A source that cannot be opened: the ERROR broadcast, and its text in the player bar.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/stream"), new IOException("refused"));
		row(2).performClick();
		// The error arrives as a broadcast, so the test polls for it.
		assertTrue(host.runUntil(() -> heard.contains("ERROR:Unable to play Live Radio"), 5000));
		assertEquals("Unable to play Live Radio", text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void reopenedScreenMarksTheTrackTheServiceWentOnTo() throws Exception {
		serve();
		listen();
		start(Audio487924.class, new Intent());
		AudioService service = host.service(AudioService.class);
		row(0).performClick();
		playing(service, 0, "Studio Jingle");
		heard.clear();
		// Cleared so that only the save made on leaving the screen is looked for.
		controller.pause().stop().destroy();
		// The list is saved at track 0 on leaving, before the track ends.
		assertTrue(host.runUntil(() -> heard.contains("PLAYLIST_SAVED:-1"), 10000));
		// The service outlives the screen; moving the clock past the track's end takes it on to
		// track 1.
		host.advance(Host.DURATION);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// The reopened screen reads the list saved at track 0, yet it must mark row 1, the
		// service's current track.
		start(Audio487924.class, new Intent());
		assertTrue(host.runUntil(() -> row(1).isActivated(), 10000));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		playing(service, 0, "Studio Jingle");
	}

	@Test
	public void playIntentLoadsAPlaylistTheServiceLacks() throws Exception {
		serve();
		start(Audio487924.class, new Intent());
		File saved = new File(host.app.getFilesDir(), "Audio487924_playlist.json");
		// The screen writes its list to this file in the app's files folder; the test waits for it
		// before the screen is closed.
		assertTrue(host.runUntil(saved::exists, 10000));
		controller.pause().stop().destroy();
		// A fresh Host gives a new service that holds no playlist.
		host = new Host();
		AudioService service = host.service(AudioService.class);
		Intent load = Audio487924_PlaylistManager.createLoadIntent(host.app, "Audio487924_playlist.json");
		// The PLAY intent names the list by id and carries a PendingIntent that starts the
		// manager's load of the saved file.
		host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio487924.class.getName())
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		assertTrue(host.runUntil(service::isPlaying, 10000));
		assertEquals(Audio487924.class.getName(), service.getPlaylist().id);
		assertEquals(4, service.getPlaylist().size());
		assertEquals(3, service.getPlaylist().getCurrentIndex());
		// Monday Show is the one entry in the M3U list that serve() supplies.
		assertEquals("Monday Show", service.getNowPlayingText());
		// The screen opened then reloads its saved list and marks the track the service plays.
		start(Audio487924.class, new Intent());
		assertTrue(host.runUntil(() -> row(3).isActivated(), 10000));
		assertEquals(3, service.getPlaylist().getCurrentIndex());
	}

	// The play order from the current track, which stays current.
	private static List<Integer> walk(Playlist playlist) {
		int current = playlist.getCurrentIndex();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			// MANUAL moves on past the last track even with repeat off, so every track is visited.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			order.add(playlist.getCurrentIndex());
		}
		// Restoring the index means later clicks start from the same track.
		playlist.setCurrentIndex(current);
		return order;
	}

	// The track plays, and the player bar shows its title, its length and the pause button.
	private void playing(AudioService service, int index, String title) {
		// Waits for both conditions, because the title in the bar changes after the service's
		// state does.
		assertTrue(host.runUntil(() -> service.isPlaying() && title.equals(text(R.id.track_title)), 5000));
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		// "1:05" is DURATION, 65000 ms, formatted.
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	private void start(Class<? extends Activity> cls, Intent intent) {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(cls, intent.setClass(host.app, cls)).setup();
		screen = controller.get();
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// Rows appear only after the list loads, so the test waits up to 10 s.
		assertTrue(host.runUntil(() -> list.getChildCount() > 0, 10000));
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Scrolling and then delivering lays the row out, so a view holder exists for the
		// position.
		list.scrollToPosition(position);
		host.deliver();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Delivering after the click hands any intent the click started to its service.
		host.deliver();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void drag(SeekBar bar, float x) {
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down at the left edge of the track, a move to x after 50 ms, and up at x after 100 ms
		// make a full drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		host.deliver();
	}

	private void listen() {
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addAction("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// With the default category in the filter, broadcasts that carry it still match;
		// broadcasts with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The state extra wins, then the error text, then the track index; e.g. a state
				// change to Paused is recorded as "STATE_CHANGED:Paused".
				String value = intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
					: intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE) ? intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
					: String.valueOf(intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ":" + value);
			}
		}, filter);
	}

	// The server of Audio487924's data; port 18765 may be held by another run for a while.
	private void serve() throws Exception {
		// The bind is retried every 200 ms for up to 60 s, and the last BindException is rethrown
		// after that.
		long end = System.currentTimeMillis() + 60000;
		while (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
			}
			catch (BindException ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(200);
			}
		}
		// Only this path is served: one entry with a title and a relative file name.
		server.createContext("/list.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:-1,Monday Show\nmonday.mp3\n".getBytes("UTF-8");
			// The length sent is the exact byte count of the body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
