/*
 * Opens the track-info dialog from the context menu and checks each row's text and visibility,
 * with Robolectric's metadata retriever fed per data source and an HTTP server answering /7.html
 * for the live stream. serve sets up the server: answer holds its reply, hold can keep a request
 * waiting, and hits and answered count requests that reached and left /7.html. html7 runs
 * Html7Task directly to check its error codes. tearDown stops the server and clears DataSource's
 * registered metadata and transform.
 */
package com.torvevio.ray.suonolires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the context menu of Audio487924 (group 6, the track position as id):
 * asset and remote metadata (an untagged asset on Audio487914 too), a live stream's 7.html status,
 * the bad-URI memory and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	// Positions of R.array.Audio487924_track_files.
	private static final int ASSET = 0;
	private static final int REMOTE = 1;
	private static final int LIVE = 2;

	private final Host host = new Host();
	private HttpServer server;
	/**
	 * Read on the server's thread, hence volatile; tests change it between requests.
	 */
	private volatile String answer = "";
	/**
	 * While set and not counted down, it makes the handler wait up to 30 s before answering.
	 */
	private volatile CountDownLatch hold;
	/**
	 * Counts /7.html requests received.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Counts /7.html exchanges closed; other paths undo their count.
	 */
	private final AtomicInteger answered = new AtomicInteger();

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		// DataSource's metadata and file-descriptor transform are static, so they are cleared for
		// the next test.
		DataSource.reset();
	}

	@Test
	public void assetAndRemoteFilesShowTheirMetadataWithEmptyRowsHidden() throws Exception {
		Audio487924 activity = open();
		// The media engine reads the asset through its file descriptor, at the asset's offset in the APK.
		long offset;
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio487924/playlist_1/studio_jingle.wav")) {
			offset = afd.getStartOffset();
		}
		// The transform turns a descriptor and start offset into the key fd@offset, the same key
		// the metadata is registered under here.
		DataSource.setFileDescriptorTransform((fd, start) -> "fd@" + start);
		DataSource jingle = DataSource.toDataSource("fd@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle Take 2");
		ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station Band");
		ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idents");
		ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// The remote file's key is its URL and only a year is given, so its other rows stay
		// hidden.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:18765/track.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		Dialog dialog = trackInfo(activity, ASSET);
		assertEquals("Jingle Take 2", text(dialog, R.id.title_text));
		assertEquals("The Station Band", row(dialog, R.id.artist_heading, R.id.artist_text));
		assertEquals("Idents", row(dialog, R.id.album_heading, R.id.album_text));
		assertEquals("2019", row(dialog, R.id.year_heading, R.id.year_text));
		assertNull(row(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
		// The description comes from the playlist, not from the file.
		assertEquals("The station jingle", row(dialog, R.id.description_heading, R.id.description_text));
		ok(dialog);

		// A file without a title keeps the playlist's title; rows it lacks are hidden.
		dialog = trackInfo(activity, REMOTE);
		assertEquals("Evening Podcast", text(dialog, R.id.title_text));
		assertNull(row(dialog, R.id.artist_heading, R.id.artist_text));
		assertNull(row(dialog, R.id.album_heading, R.id.album_text));
		assertEquals("2021", row(dialog, R.id.year_heading, R.id.year_text));
		assertEquals("An episode of the evening podcast", row(dialog, R.id.description_heading, R.id.description_text));
	}

	@Test
	public void untaggedAssetOn487914ShowsNoStreamStatus() {
		Audio487914 activity = Robolectric.buildActivity(Audio487914.class).setup().get();
		// No metadata is registered for position 2, so the title is the playlist's and there is no
		// stream row.
		Dialog dialog = trackInfo(activity, 2);
		assertEquals("Forest Birds", text(dialog, R.id.title_text));
		assertNull(row(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
		assertEquals("Birdsong in a morning forest", row(dialog, R.id.description_heading, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheServerStatusAndABadAnswerIsNotAskedAgain() throws Exception {
		serve(18765);
		Audio487924 activity = open();
		// The fields inside body are read in order: 3 current, 1 online, 10 peak, 100 maximum, 2
		// unique, 128 kbps, and the rest, commas kept, is the song; this gives "Current listeners:
		// 3 (2 unique)".
		answer = "<html><body>3,1,10,100,2,128,Artist - Song, Live Mix</body></html>";
		Dialog dialog = trackInfo(activity, LIVE);
		assertEquals(1, hits.get());
		// The song is appended to the playlist title after a blank line.
		assertEquals("Live Radio\n\nArtist - Song, Live Mix", text(dialog, R.id.title_text));
		assertEquals("The stream is online\nCurrent listeners: 3 (2 unique)\nPeak listeners: 10\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbps", row(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
		assertNull(row(dialog, R.id.artist_heading, R.id.artist_text));
		assertNull(row(dialog, R.id.album_heading, R.id.album_text));
		assertNull(row(dialog, R.id.year_heading, R.id.year_text));
		assertEquals("The station's live stream", row(dialog, R.id.description_heading, R.id.description_text));
		ok(dialog);

		// Not a status line: the empty info, and the URI is remembered as bad.
		answer = "<html><body>Server is full</body></html>";
		dialog = trackInfo(activity, LIVE);
		assertEquals(2, hits.get());
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertNull(row(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
		assertEquals("http://localhost:18765/stream", activity.lastBadHtml);
		ok(dialog);

		// The next request shows the empty info at once; no request reaches the server.
		select(activity, LIVE);
		host.deliver();
		dialog = ShadowDialog.getLatestDialog();
		// With no request made, the support AlertDialog is already showing once the selection is
		// delivered, and after 300 ms the server still has only two hits.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertNull(row(dialog, R.id.shoutcast_heading, R.id.shoutcast_text));
		host.run(300);
		assertEquals(2, hits.get());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
		serve(18765);
		// hold keeps the server from answering, so the progress dialog is still up when it is
		// cancelled.
		hold = new CountDownLatch(1);
		answer = "<html><body>3,1,10,100,2,128,Song</body></html>";
		Audio487924 activity = open();
		select(activity, LIVE);
		// Waiting for the hit makes sure the lookup reached the server before the cancel.
		assertTrue(host.runUntil(() -> hits.get() == 1, 20000));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		host.deliver();
		// The answer is then released; once it has been sent and another second has run, no
		// track-info dialog has replaced the cancelled progress dialog and showingTrackInfo is
		// false.
		hold.countDown();
		assertTrue(host.runUntil(() -> answered.get() == 1, 20000));
		host.run(1000);
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void html7TaskReportsWhatItCannotUse() throws Exception {
		// Port 0 takes any free port, as no fixed URL is needed here.
		serve(0);
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		answer = "<html><body>3,on,10,100,2,128,Song</body></html>";
		// The observed codes: a non-numeric field such as "on" gives -3, too few fields give -1,
		// and a port with no listener gives -2 with an empty html.
		assertEquals("[-3 " + answer + "]", html7(uri));
		answer = "<html><body>3,1,10</body></html>";
		assertEquals("[-1 " + answer + "]", html7(uri));
		// Binding and then closing a socket leaves a port with no listener.
		ServerSocket closed = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertEquals("[-2 ]", html7("http://127.0.0.1:" + closed.getLocalPort() + "/stream"));
	}

	/**
	 * Runs an Html7Task, whose listener must get null; the errors its callback got.
	 */
	private String html7(String uri) {
		// The callback may run off the test thread, so the list is read and written under its own
		// lock.
		final List<String> calls = new ArrayList<>();
		final AtomicInteger done = new AtomicInteger();
		new Html7Task(new Html7Task.Callback() {
			@Override
			public void onError(String html, int error) {
				synchronized (calls) {
					calls.add(error + " " + html);
				}
			}

			@Override
			public void onTrackInfo(StreamInfo info) {
				assertNull(info);
				done.incrementAndGet();
			}
		}).execute(uri);
		// Waits up to 30 s for onTrackInfo, which ends every run.
		assertTrue(host.runUntil(() -> done.get() == 1, 30000));
		synchronized (calls) {
			return calls.toString();
		}
	}

	/**
	 * Starts the screen and waits for its list.
	 */
	private Audio487924 open() {
		Audio487924 activity = Robolectric.buildActivity(Audio487924.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// More than LIVE children means positions 0 to 2 all exist.
		assertTrue(host.runUntil(() -> list.getChildCount() > LIVE, 20000));
		return activity;
	}

	private static void select(Activity activity, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		// Group 6 is Track info; the item id is the track position.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/**
	 * Selects Track info for a track and waits for the track-info dialog.
	 */
	private Dialog trackInfo(Activity activity, int position) {
		select(activity, position);
		// The check names the support AlertDialog, which android.app.ProgressDialog does not
		// extend, so a showing progress dialog does not end the wait.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing(), 20000));
		return ShadowDialog.getLatestDialog();
	}

	private void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.deliver();
		assertFalse(dialog.isShowing());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The row's text, or null when the row (heading and text) is hidden.
	 */
	private static String row(Dialog dialog, int headingId, int textId) {
		View text = dialog.findViewById(textId);
		// Heading and text must share visibility, so a row is either wholly shown or wholly
		// hidden.
		assertEquals(text.getVisibility(), dialog.findViewById(headingId).getVisibility());
		return text.getVisibility() == View.VISIBLE ? text(dialog, textId) : null;
	}

	/**
	 * Serves answer at /7.html (counting the requests, held while hold is closed) and 404 elsewhere;
	 * port 18765 is retried for a minute, as other tests may hold it.
	 */
	private void serve(int port) throws Exception {
		// Binding is retried every 200 ms until a minute has passed, then the IOException is
		// rethrown.
		long end = System.currentTimeMillis() + 60000;
		while (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			}
			catch (IOException ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(200);
			}
		}
		server.createContext("/", exchange -> {
			try {
				if (!"/7.html".equals(exchange.getRequestURI().getPath())) {
					exchange.sendResponseHeaders(404, -1);
					// The finally block counts every exchange, so other paths subtract one first,
					// and answered counts only /7.html replies.
					answered.decrementAndGet();
					return;
				}
				hits.incrementAndGet();
				if (hold != null) {
					// The wait is capped at 30 s, so a latch that is never counted down only
					// delays the reply.
					hold.await(30, TimeUnit.SECONDS);
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			catch (InterruptedException ex) {
				// Restores the interrupt flag; the finally block still closes the exchange and
				// counts it.
				Thread.currentThread().interrupt();
			}
			finally {
				exchange.close();
				answered.incrementAndGet();
			}
		});
		server.start();
	}
}
