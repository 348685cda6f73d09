/*
 * Holds one Playlist, one MediaPlayer and a State. Actions arrive through onStartCommand and media
 * events through the listener callbacks. Playlist managers call the static onPlaylistLoaded and
 * onPlaylistExpanded, which move to the main thread and reach the service through instance. A PLAY
 * for a playlist the service does not hold is parked in the pending fields until its manager loads
 * it. playTrack builds a fresh player for every track and prepares it asynchronously, and
 * onPrepared starts it. Every state change goes through setState, which updates the foreground
 * notification and broadcasts the change; stop() ends the started service with stopSelf.
 */
package com.torvevio.ray.suonolires;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind to it for its state and
 * send it the actions below with startService. Every change is reported by local broadcast.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from playTrack until onPrepared; Stopped is both the starting state and the
	 * state after stop().
	 */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_START = "com.torvevio.ray.suonolires.audio.action.START";
	static final String ACTION_PLAY = "com.torvevio.ray.suonolires.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.torvevio.ray.suonolires.audio.action.PAUSE";
	static final String ACTION_STOP = "com.torvevio.ray.suonolires.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.torvevio.ray.suonolires.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.torvevio.ray.suonolires.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.torvevio.ray.suonolires.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.torvevio.ray.suonolires.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.torvevio.ray.suonolires.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torvevio.ray.suonolires.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.torvevio.ray.suonolires.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.torvevio.ray.suonolires.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.torvevio.ray.suonolires.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.torvevio.ray.suonolires.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.torvevio.ray.suonolires.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.torvevio.ray.suonolires.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torvevio.ray.suonolires.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.torvevio.ray.suonolires.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.torvevio.ray.suonolires.broadcast.ERROR";

	/**
	 * The channel is created in onCreate on Android O and later, and buildNotification uses it.
	 */
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * One id, so each startForeground replaces the previous notification rather than adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the static calls of the playlist managers. Read and written on the
	 * main thread only.
	 */
	private static AudioService instance;

	/**
	 * Set by the screens; sent with every STATE_CHANGED broadcast.
	 */
	public int playerType;
	private boolean autoPlay;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * Kept apart from state because a player exists before it is prepared; getPosition,
	 * getDuration and seekTo check it so that MediaPlayer is not queried before onPrepared.
	 */
	private boolean prepared;
	private State state = State.Stopped;
	/**
	 * Null until a PLAY loads a playlist or a screen calls setPlaylist; every action checks it.
	 */
	private Playlist playlist;
	private AudioItem currentItem = AudioItem.none();
	private String nowPlayingText = "";
	/**
	 * The id of the playlist of the current track, which is its screen's class name.
	 */
	private String screenClassName;

	/**
	 * A PLAY for a playlist this service does not hold waits here until its manager has loaded it.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 means no index was given, as in play.
	 */
	private int pendingIndex = -1;
	private PendingIntent pendingLoadIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set for the playlist managers' static callbacks; onDestroy clears it only if no newer
		// instance has replaced it.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notifications posted from Android O on need their channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the system never restarts the service with a null intent.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// Keeps the current playerType when the intent carries none.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// A PLAY with no playlist id, or for the playlist already held, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist's manager loads it; onPlaylistLoaded then plays the index.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// The load is sent, not awaited. The PendingIntent is kept for one resend from
				// onPlaylistExpanded; a null extra sends nothing, and the PLAY just waits.
				send(pendingLoadIntent);
			}
			else {
				play(index);
			}
		}
		else
		if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while Playing; a pause during Preparing is ignored.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		}
		else
		if (ACTION_STOP.equals(action)) {
			stop();
		}
		else
		if (ACTION_PREVIOUS.equals(action)) {
			// previous() is called to move the playlist's current index, which skipTo then reads;
			// a null result skips nothing.
			if (playlist != null && playlist.previous() != null) {
				skipTo(playlist.getCurrentIndex());
			}
		}
		else
		if (ACTION_NEXT.equals(action)) {
			// MANUAL here and AUTOMATIC in onCompletion let the playlist tell a user's skip from
			// the end of a track.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
				skipTo(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		// Guarded so that an instance destroyed after a newer one set the field does not clear the
		// newer reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by a playlist manager on its worker thread after loading a saved playlist. A PLAY
	 * waiting for a playlist with this id takes it and plays its track.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Posted to the main looper because instance and the pending fields are only touched
		// there, while this call comes from a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Matched by id, so a load that finishes after the user asked for another playlist
				// is ignored.
				if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
					service.pendingPlaylistId = null;
					service.pendingLoadIntent = null;
					service.setPlaylist(playlist);
					// pendingIndex is not reset; the next PLAY that has to wait overwrites it.
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread after expanding a playlist, before it
	 * saves it. A held playlist with this id keeps playing; the screens hand over the expanded
	 * one. A PLAY still waiting for this playlist found no saved file, so the load is sent once
	 * more: the manager runs it after the save.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// The load is sent once more only, so a failing load cannot repeat forever.
				if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
					send(service.pendingLoadIntent);
					// Cleared after sending, so a later expansion with the same id passes null to
					// send(), which sends nothing.
					service.pendingLoadIntent = null;
				}
			}
		});
	}

	private static void send(PendingIntent loadIntent) {
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only the held playlist changes; a track already playing goes on.
	 */
	public void setPlaylist(Playlist playlist) {
		// State is not touched; the new playlist's playerState is written only by the next
		// setState.
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The title of the current track, its uri when it has no title, "" before the first track.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The track last started, AudioItem.none() before the first one.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * True from the end of preparing until the player is released.
	 */
	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True when the current track comes over the network rather than from the assets.
	 */
	public boolean isStreaming() {
		return currentItem.isRemote() || currentItem.isStream();
	}

	/**
	 * The playback position in ms, or -1 when no track is prepared.
	 */
	public int getPosition() {
		// prepared is false from releasePlayer until onPrepared, so a null player is never read
		// here.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The length of the current track in ms, or -1 when no track is prepared.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			// The broadcast goes out once the seek is requested; it does not wait for the seek to
			// finish.
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.Repeat getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
	}

	public void setRepeatMode(Playlist.Repeat mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.Shuffle getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.Shuffle.SEQUENTIAL;
	}

	/**
	 * Index -1 means no index was given. While paused, that or the paused track's index resumes;
	 * otherwise the given track, or the playlist's current one (the first when none), starts.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// For example, paused on track 3: play(-1) and play(3) resume where playback paused, while
		// play(5) starts track 5 from its beginning.
		if (state == State.Paused && (index == -1 || AudioItem.same(playlist.getItem(index), currentItem))) {
			player.start();
			setState(State.Playing);
			return;
		}
		if (index == -1) {
			// For example, a playlist whose current index is -1 starts at track 0.
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
		}
		playTrack(index);
	}

	/**
	 * Previous and next play the track they moved to. With nothing playing only the playlist's
	 * current track moves; the Stopped broadcast has the screen redraw its list.
	 */
	private void skipTo(int index) {
		if (state == State.Stopped) {
			setState(State.Stopped);
		}
		else {
			playTrack(index);
		}
	}

	/**
	 * Starts the track at this index of the held playlist from its beginning.
	 */
	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// An index with no item returns before anything is released, so a playing track goes on.
		if (item == null) {
			return;
		}
		// The old player is released before the new one is created, so two tracks never play at
		// once.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		// Set before setState(Preparing) below, whose notification opens this screen.
		screenClassName = playlist.id;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;

		// Preparing is broadcast before TRACK_CHANGED and the new text, so receivers see the state
		// first.
		setState(State.Preparing);
		Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
		broadcastManager.sendBroadcast(trackIntent);
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(textIntent);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset tracks live in the playlist's asset folder.
				String folder = playlist.folder;
				// For example, folder "rock" and uri "a.mp3" open the asset rock/a.mp3; a null or
				// empty folder opens the uri as it is.
				String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// Closed once setDataSource has returned; the player keeps its own access to the
				// data.
				descriptor.close();
			}
			else {
				// Every type other than ASSET, live streams included, goes to MediaPlayer by its
				// uri.
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// fail() stops and broadcasts ERROR; the return skips prepareAsync.
			fail();
			return;
		}
		// Asynchronous, so preparing a network source does not block the main thread; onPrepared
		// or onError follows.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		player.start();
		setState(State.Playing);
	}

	/**
	 * At the end of a track the playlist picks the next one by its repeat and shuffle modes; none
	 * left stops playback.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC) != null) {
			playTrack(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	/**
	 * Returning true keeps MediaPlayer from also calling onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops after a track that cannot be played and sends its error text.
	 */
	private void fail() {
		// stop() runs first, so the error broadcast comes after the Stopped one; nowPlayingText
		// still names the failed track, because stop does not clear it.
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, nowPlayingText));
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Releases the player; getPosition then answers -1.
	 */
	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		// stopSelf ends the started service; while screens are still bound to it, it stays alive
		// until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there is no player, so prepared never outlives the player it described.
		prepared = false;
	}

	/**
	 * Records the state on the playlist for its list rows, keeps the service in the foreground
	 * while it prepares or plays, and broadcasts the change.
	 */
	private void setState(State state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		if (state == State.Preparing || state == State.Playing) {
			// Rebuilt on every Preparing and Playing change, so the notification always shows the
			// current track's title.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else {
			// A paused track keeps its notification.
			stopForeground(state == State.Stopped);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The notification opens the screen of the current track's playlist.
	 */
	private Notification buildNotification() {
		Intent screenIntent = new Intent();
		// playTrack sets screenClassName before any Preparing or Playing state, so it is set
		// whenever a notification is built.
		screenIntent.setClassName(this, screenClassName);
		screenIntent.putExtra("fromNotification", true);
		// Request code 0 serves every screen; intents for different screen classes still differ by
		// component, so each gets its own PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT to match, because every category of
		// an intent has to appear in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
