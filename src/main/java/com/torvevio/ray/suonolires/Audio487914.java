/*
 * Shows a list of audio tracks with a control bar, while playback itself runs in a bound
 * AudioService and download bookkeeping runs in a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers. Once both connections have reported in,
 * a CacheSyncTask brings the cache records into line with the files on disk and with the player
 * state. The playlist field is either built straight from string-array resources or, when the
 * tracks are expandable, delivered by Audio487914_PlaylistManager in reply to LOAD, EXPAND and
 * SAVE intents. Service broadcasts drive the title, seek bar, time labels and play/pause buttons.
 * onStop undoes the bindings and registrations and saves an expandable playlist.
 */
package com.torvevio.ray.suonolires;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control-bar button and its own track-click and
 * context-menu listener for PlaylistAdapter, so all of those callbacks arrive in methods of this
 * class.
 */
public class Audio487914 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism. DIALOG_PROGRESS is shown
	 * while track details are being fetched, and is then removed and replaced by
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * The value 50 is used only with startActivityForResult for the system write-settings screen.
	 * Codes 1 to 3 serve both as permission request codes and as the action selector in
	 * runPendingRingtoneAction, so they must stay distinct from one another and from 50.
	 */
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	// Context menu group ids
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Like every group here, groups 11 to 19 carry the track's playlist position as the menu item
	 * id. onCreateTrackContextMenu does not add them, but onContextItemSelected handles them if
	 * they reach it.
	 */
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAY_TRACK_NAME = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Static, so a single checker serves every instance of this activity; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Non-null exactly while registered. onStart creates and registers the receiver, and onStop
	 * unregisters it and sets this back to null.
	 */
	private Audio487914.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by startCacheSync and left set after the task finishes, so each start cycle runs at most
	 * one sync. onStop cancels the task and clears this so the next onStart can run a new one.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * These views are looked up lazily by the setters. onStop nulls titleView and seekBar so that
	 * they are found again on the next update.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * When no ringtone action is waiting, both values are -1. runPendingRingtoneAction and
	 * requestWriteSettingsPermission set them, and they are cleared after a permission result,
	 * after a cancelled or negative dialog, or once the action has run.
	 */
	private int pendingRingtoneRequestCode = -1;
	private int pendingRingtoneItem = -1;

	/**
	 * Read from PodcastPreferences in onStart. Every intent and service call in this class still
	 * passes 0 as the player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Holds the last text given to setTitleText, even when no title view existed at the time. It
	 * is saved with the instance state, and comparing it against the no_track string decides
	 * whether a new title may overwrite it.
	 */
	private String statusText;
	/**
	 * A single Toast is reused by showToast, so repeated mode toggles change the text of one toast
	 * instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * The blink phase flipped by the blinker's runnable on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, which is the main thread. Task callbacks use
	 * it to post dialog changes.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private int toolbarSwatchColor;
	/**
	 * applyThemeColors overwrites activeColor when a toolbar theme resolves or a swatch colour
	 * arrives. It always resets inactiveColor from activeColor before deriving it again.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These three flags survive recreation through the instance state. refreshNeeded keeps the
	 * refresh menu item, and refreshPending records that the refresh indicator should show as soon
	 * as that item exists.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean refreshPending;
	private Playlist playlist;
	/**
	 * autoPlayTrack comes from the launching intent, with -1 meaning none. Whichever of
	 * playerConnection and refreshAdapter first finds both a playlist and a service uses it and
	 * then clears it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Set to true when the activity is retaining a non-configuration instance, and reset to false
	 * in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * bindRequested stops onStart from calling bindService a second time while an earlier bind has
	 * not yet connected. serviceBound and cacheBound become true only in the connection callbacks.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheManager cacheClient;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private MenuItem refreshMenuItem;

	/**
	 * As an int, 0xFFFFFFFF equals -1, so the -1 check in onCreate is true and the accent colour
	 * is resolved from AppInfo each time the activity is created.
	 */
	int accentColour = 0xFFFFFFFF;

	/**
	 * The track-info strings are filled by showTrackInfo and drawn by onPrepareDialog. They are
	 * saved together with trackInfoScrollY, so a recreated activity reopens the dialog with the
	 * same text and scroll position.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Callbacks act only while infoTask is non-null. Cancelling, or onDestroy, clears it, so any
	 * result that arrives later is dropped.
	 */
	TrackInfoTask infoTask;
	/**
	 * Holds the uri of the last live stream whose lookup returned null. Only one uri is
	 * remembered, and isNewHtml compares against it.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose details are being fetched. It is saved as a Parcelable and, on restore,
	 * counts as an open track-info request when onCreate chooses the playlist max age.
	 */
	AudioItem pendingTrackItem;

	/**
	 * On connection, the cache service is pointed at audio_cache.dat and the per-activity file
	 * Audio487914_cache.dat is merged into it. The sync is then attempted, but it starts only if
	 * the player is also bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio487914_cache.dat");

			// Both connections call startCacheSync, and only the second one to connect passes its
			// both-bound check.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * On connection, the activity adopts the service's playlist when it is the same one, or
	 * otherwise hands its own to an idle service. It then handles any pending autoplay, redraws
	 * the mode indicators and attempts the cache sync.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// Receivers are unregistered while the activity is stopped, so a Paused broadcast sent
			// meanwhile would not be seen. The blink is therefore restarted here from the
			// service's current state.
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Everything that follows needs both a playlist and the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty playlist that isSamePlaylist accepts, the
				// activity switches to the service's instance so that both share one object,
				// including its current index and shuffle order. When the service holds a
				// different non-empty playlist, neither side is changed.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// This branch is reached when the service has no playlist or an empty one; the
					// activity's playlist is given to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track takes priority over autoPlayPending. Both are cleared
				// afterwards so that a later reconnect does not start playback again. For example,
				// AutoPlayTrack=3 plays index 3 and then autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The modes normally come from the saved preferences, so the indicators show the
			// stored choices even if the service reports something else.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487914_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles AudioService's local broadcasts: state changes, position ticks, now-playing text and
	 * errors. It only updates this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts about a playlist belonging to another screen must not touch these
			// controls, so everything is ignored unless the service holds this activity's
			// playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.torvevio.ray.suonolires.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.torvevio.ray.suonolires.extra.STATE");
				intent.getIntExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
				// The STATE extra has to name an AudioService.State constant, because Enum.valueOf
				// throws on null or on an unknown name.
				switch (AudioService.State.valueOf(stateName)) {
					case Preparing:
						// The service started a new track.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showBlinkText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The service stopped, clear the time display
						if (seekBar == null) {
							// onStop sets seekBar to null, so a Stopped broadcast that arrives
							// before updatePlayerUi runs again finds the view here.
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						showBlinkText();
						// The title is blanked only when it shows real track text. A "no track"
						// message stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						// The service started playing, update the gui
						updatePlayerUi();
						updatePlayPauseButtons(true);
						showBlinkText();
						break;

					// While paused, the blinker makes the current-time label flash. showBlinkText
					// stops it again on the next Preparing, Stopped or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Runs after every state value, so that rows showing play state redraw.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.torvevio.ray.suonolires.broadcast.POSITION_CHANGED".equals(action)) {
				// Position ticks are dropped while seekBar is null, between onStop and the next
				// updatePlayerUi.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.torvevio.ray.suonolires.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}
			else
			if ("com.torvevio.ray.suonolires.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or null text becomes the no_track string. When the service is stopped and
				// the title shows something other than no_track, the text is replaced by an empty
				// string. For example, if stopped with the title "Song A", the result is ""; if
				// stopped with the title showing no_track, the new text is shown.
				String nowPlayingText = intent.getStringExtra("com.torvevio.ray.suonolires.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTitleText(nowPlayingText);
			}
			else
			if ("com.torvevio.ray.suonolires.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else
			if ("com.torvevio.ray.suonolires.broadcast.ERROR".equals(action)) {
				// Error text replaces the title. A broadcast without the message extra changes
				// nothing.
				String errorText = intent.getStringExtra("com.torvevio.ray.suonolires.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTitleText(errorText);
				}
			}
		}
	}

	/**
	 * Runs on a background thread and walks the playlist, correcting each cache record's cached
	 * flag and state. It returns whether any record changed, so that onPostExecute refreshes the
	 * list once rather than once per item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. The task reads the activity's fields directly,
		 * from the background thread.
		 */
		Audio487914 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// With no playlist or no bound cache service the task does nothing and returns false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheLinkEnabled = CachePolicy.isCacheEnabled();
				boolean cachePreDownloadEnabled = CachePolicy.isPreDownloadEnabled();
				// Without a player, only file existence is checked. With a player, playback marks
				// and pre-downloads are handled as well.
				if (activity.audioService == null) {
					// isCancelled is checked on every iteration, so the cancel(true) in onStop
					// stops the walk between items.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							CacheItem cacheItem;
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged as cached loses the flag when its file is gone.
								// Because cacheLinkEnabled is part of the test, every file counts
								// as missing while caching is disabled.
								if (cacheItem.cached) {
									boolean fileExists = cacheLinkEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// For a DOWNLOADED record without the cached flag, the flag is
									// set if the file exists, and the state is otherwise reset to
									// NONE. Either way the record is reported as changed.
									boolean fileExists = cacheLinkEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
				else {
					// When the service is playing a different playlist, items are compared with
					// AudioItem.none() instead of with the service's current item.
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(audioItem);
							CacheItem cacheItem;
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean fileExists = cacheLinkEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = cacheLinkEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
									}
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								// When pre-download is enabled, QUEUED remote tracks start
								// downloading. Live streams are skipped because they cannot be
								// stored as files.
								if (cachePreDownloadEnabled && state == CacheItem.State.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else
								if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)) {
									// A PLAYING or STREAMING mark on a track that is not the
									// service's current track of this playlist is left over from
									// earlier playback and is demoted to STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
										changed = true;
									}
								}
							}
							// This step runs whether or not the cache had a record for the url.
							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// live service state, and a player in any other state leaves it
							// untouched.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.State.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.State.PLAYING);
									}
									changed = true;
								}
								else
								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// The list is refreshed only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Updates the seek bar and time label, then posts itself again 1000 ms later while the service
	 * is playing, so the loop stops on its own when playback ends. Posting through seekBar keeps
	 * it on the UI thread.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means no position is known. The label then shows 0:00
					// instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Toggles the current time display while playback is paused
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after each tick. Starting from false, the first tick hides the
				// label, the next shows it, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the control bar and list, restores saved dialog and refresh state, reads the autoplay
	 * extra, and then either requests the playlist from the manager or builds it directly from
	 * resources. Services are not bound yet, since that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio487914_activity_title);

		// The stub exists only until it is inflated, so the control bar is inflated once per view
		// hierarchy.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id defined in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
		// The other buttons only need a listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView. Later code, such as playTrack and the
		// broadcast handlers, calls getAdapter on it without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Because of the initial value of accentColour, this branch runs on every creation.
		if (accentColour == -1) {
			accentColour = AppInfo.resolveAccentColour(this);
		}

		// This local shadows the field. It is also true when a track-info fetch was pending, and
		// it is used only to choose maxAge below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// These key strings must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			if ((pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown straight away, before any service has connected.
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// -1 means no track was requested. onCreate clears autoPlayPending just below.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load or expansion already in progress, for example one started by a previous instance,
		// is not repeated. Its result broadcast reaches PlaylistManagerReceiver once onStart
		// registers it.
		if (Audio487914_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(Audio487914.this, R.array.Audio487914_track_types,
				R.array.Audio487914_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 0;
				// A maximum age of 0 is sent when the track-info dialog was open or pending;
				// otherwise one day.
				if (showingTrackInfo == false && this.showingTrackInfo == false) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				// The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
				// PlaylistManagerReceiver then installs the playlist.
				refreshPlaylist(maxAge);
			}
			else {
				// The non-expandable path builds the playlist synchronously from four parallel
				// string arrays. Its path and id are the same values that expandPlaylist uses.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio487914/playlist_0";
				Playlist.Builder loaded = builder.fromResources(this, R.array.Audio487914_track_files,
					R.array.Audio487914_track_titles,
					R.array.Audio487914_track_descriptions,
					R.array.Audio487914_track_types);
				loaded.loadMethod = Playlist.LoadMethod.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				// audioService is still null here, so refreshAdapter only installs the adapter,
				// and any autoplay waits for playerConnection.
				refreshAdapter();
			}
		}
		else {
			// A null bundle means a fresh start. Otherwise the flags restored above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio487914.this, R.array.Audio487914_track_types,
					R.array.Audio487914_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the manager is still expanding, the refresh indicator is shown, or kept pending
			// until the menu exists.
			if (Audio487914_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLinLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLinLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The share item is shown as an action or removed. The refresh item is kept only when
	 * refreshNeeded, and it is captured so that showRefreshAction can expand it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// If a refresh started before the menu existed, refreshPending is true and the indicator
		// is shown now that the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Each time the menu opens, the sub-menu entry that matches the current saved mode is checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.Shuffle mode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(mode == Playlist.Shuffle.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.Repeat mode = getRepeatMode();
				// Repeat-off is the fallback for any mode that no case lists.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLinLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLinLayout);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Repeat items are marked handled only when a playlist exists. The shuffle items never set
	 * handled, so they are passed on to super as well. Any unhandled id goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.Repeat.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.Shuffle.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.Shuffle.SHUFFLE, null);
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, because the adapter update after expansion
				// restores it through restoreListPosition.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio487914");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The text is the service's now-playing title in listening_to form, with the stream
			// uri appended after a space for streams. Without a prepared service, the local
			// current item is used. The last fallback is listening_to with the app's display name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else {
					// The local playlist is used only when it has a current index; -1 means none
					// is selected.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildTrackTitle(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getDisplayName(this, accentColour));
				}

				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("text/plain");
				intentShare.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intentShare);
				handled = true;
				break;
			}
			// Stop is sent to the running service as an intent rather than as a direct call.
			case R.id.stop: {
				if (audioService != null) {
					Intent aoIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(aoIntent);
				}
				handled = true;
				break;
			}
		}
		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The cache records are reconciled once both the player and the cache service are bound.
	 */
	private void startCacheSync() {
		// Three conditions must all hold: the player is bound, the cache is bound, and no sync has
		// started in this start cycle.
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * True only when both the service and the playlist exist and isSamePlaylist accepts the
	 * service's playlist. It is false while binding is still in progress.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(servicePlaylist);
		}
		return isPlaying;
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio487914");
		}
	}

	/**
	 * Each added item uses the track position as its id, which lets onContextItemSelected find the
	 * track again. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the item can be read.
					menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone option also requires telephony. hasTelephony treats a missing
				// TelephonyManager as present.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read live from the open dialog. If the dialog is closed, the key is
	 * omitted and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// trackInfoView exists once onCreateDialog has created the info dialog.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// refreshPending is saved under this key so that a refresh indicator still waiting for its
		// menu item survives recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services and registers the receivers. The null and flag checks
	 * make a repeated onStart harmless.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if (serviceBound == false && bindRequested == false) {
			// The flag is set before bindService so that a second onStart during a slow connect
			// does not bind again.
			bindRequested = true;
			Intent aoIntent = new Intent("com.torvevio.ray.suonolires.audio.action.START", null, this, AudioService.class);
			aoIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
			bindService(aoIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind has no request flag, so it is requested on every start before the cache
		// connection reports in.
		if (cacheBound == false) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register broadcastReceiver for related services
		if (audioServiceReceiver == null) {
			// These receivers are registered with LocalBroadcastManager, so only broadcasts sent
			// inside this app process reach them.
			IntentFilter aoIntentFilter = new IntentFilter("com.torvevio.ray.suonolires.broadcast.STATE_CHANGED");
			aoIntentFilter.addAction("com.torvevio.ray.suonolires.broadcast.NOW_PLAYING_TEXT_CHANGED");
			aoIntentFilter.addAction("com.torvevio.ray.suonolires.broadcast.POSITION_CHANGED");
			aoIntentFilter.addAction("com.torvevio.ray.suonolires.broadcast.TRACK_CHANGED");
			aoIntentFilter.addAction("com.torvevio.ray.suonolires.broadcast.ERROR");
			aoIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, aoIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter srtIntentFilter = new IntentFilter("com.torvevio.ray.suonolires.SetRingtoneService.RINGTONE_SET");
			srtIntentFilter.addAction("com.torvevio.ray.suonolires.SetRingtoneService.ERROR");
			srtIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, srtIntentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		// update the display
		updatePlayerUi();
	}

	/**
	 * For an expandable playlist, the manager's stored status is read again: EXPANDED triggers
	 * another expansion, and SAVED reloads with a one-day max age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio487914_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playlist state are written to preferences whenever the activity
		// pauses.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is handed to the manager for saving only when the manager is not already
		// saving or expanding.
		if (playlistExpandable) {
			if (Audio487914_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		// cancel(true) requests interruption. Clearing the field lets the next start cycle begin a
		// new sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind the player connection
		if (serviceBound) {
			// bindRequested is reset as well, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// un-register broadcastReceiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// clear the player display
		titleView = null;
		// titleView, set to null just above, and seekBar are looked up again by the next update.
		seekBar = null;

		// This also clears refreshPending, so the indicator is not restored by onCreateOptionsMenu
		// after a stop.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Clearing infoTask makes any late task callback drop its result, because the callbacks
		// check for a non-null task.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * refreshPending ends up true only when no menu item exists yet. onCreateOptionsMenu then
	 * calls this again once the refresh item is available, so a refresh started before the menu
	 * was built is not lost.
	 */
	private void showRefreshAction() {
		// Example: with no menu item yet, refreshing stays true and refreshPending is set. With an
		// item, it is expanded at once and refreshPending becomes false.
		boolean refreshing = true;
		if (refreshMenuItem != null) {
			refreshing = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshPending = refreshing;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Each request code maps to a sound type. On a grant, setAsRingtone runs for the stored item.
	 * An empty grantResults array, which a cancelled request produces, is treated as denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneItem, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneItem, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneItem, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending action is cleared after any result, granted or not.
		pendingRingtoneRequestCode = -1;
		pendingRingtoneItem = -1;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the current playlist to the service and starts at its current index, or
			// at 0 when there is no playlist. The direct setPlaylist call comes before the intent,
			// so the service already holds this playlist when the PLAY action arrives.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent aoIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					aoIntent.putExtra("com.torvevio.ray.suonolires.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					aoIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
					startService(aoIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio487914");
				}
			}
			else
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent aoIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(aoIntent);
				}
			}
			else
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent aoIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(aoIntent);
				}
			}
			else
			if (id == R.id.prev) {
				// If the service holds this playlist, previous and next are sent to it. Otherwise
				// only the local selection moves and the list redraws, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent aoIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(aoIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent aoIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(aoIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (id == R.id.indicator_shuffle) {
				// The toggle switches between SEQUENTIAL and SHUFFLE and toasts the new state.
				Playlist.Shuffle mode = getShuffleMode();
				if (mode == Playlist.Shuffle.SEQUENTIAL) {
					mode = Playlist.Shuffle.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					mode = Playlist.Shuffle.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.Repeat mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						mode = Playlist.Repeat.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.Repeat.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.Repeat.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
			// Returning from the write-settings screen, the permission is checked again through
			// canWriteSettings instead of relying on resultCode. On success the chain continues
			// with the storage-permission step.
			if (canWriteSettings()) {
				if (pendingRingtoneRequestCode != -1 &&
					pendingRingtoneItem != -1) {
					runPendingRingtoneAction(pendingRingtoneRequestCode,
						pendingRingtoneItem);
				}
			}
			else {
				pendingRingtoneRequestCode = -1;
				pendingRingtoneItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An item id of -1 cannot be one of this class's track items, so super handles it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog. onPrepareDialog then
		// starts the actual lookup.
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (groupId) {
			// Each sound option runs a chain of steps. When settings cannot be written, the system
			// write-settings screen is requested first; onActivityResult then resumes with
			// runPendingRingtoneAction, which may ask for the storage permission before
			// setAsRingtone runs.
			case MENU_GROUP_RINGTONE: {
				int requestCode = REQUEST_CODE_SET_RINGTONE;
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						runPendingRingtoneAction(requestCode, id);
					}
					else {
						requestWriteSettingsPermission(requestCode, id);
					}
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				int requestCode = REQUEST_CODE_SET_NOTIFICATION_SOUND;
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						runPendingRingtoneAction(requestCode, id);
					}
					else {
						requestWriteSettingsPermission(requestCode, id);
					}
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				int requestCode = REQUEST_CODE_SET_ALARM_SOUND;
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						runPendingRingtoneAction(requestCode, id);
					}
					else {
						requestWriteSettingsPermission(requestCode, id);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intentToSend = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String title = buildTrackTitle(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getDisplayName(this, accentColour));
							}
							intentToSend = new Intent(Intent.ACTION_SEND);
							intentToSend.setType("text/plain");
							intentToSend.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intentToSend != null) {
						startActivity(intentToSend);
					}
				}
				break;
			}
			// The track is downloaded, and a PendingIntent is handed over that starts AudioService
			// PLAY at this position once the download completes. It carries the playlist id, the
			// manager prefix, the title, and a nested PendingIntent that reloads the saved
			// playlist file.
			case MENU_GROUP_CACHE_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Create a PendingIntent that starts playback once the track is cached.
						int serviceRequestCode = RequestCodes.next();
						String itemTitle = audioItem.title;
						final Intent playIntent = new Intent("com.torvevio.ray.suonolires.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.torvevio.ray.suonolires.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYLIST_MANAGER_PREFIX",
							Audio487914_PlaylistManager.actionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.torvevio.ray.suonolires.extra.TITLE", itemTitle);
						}

						// The nested load intent gets its own request code from
						// RequestCodes.next(). PendingIntents whose intents differ only in extras
						// would otherwise be matched as the same PendingIntent.
						Intent loadIntent = Audio487914_PlaylistManager.createLoadIntent(this, "Audio487914_playlist.json");
						playIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
							serviceRequestCode, playIntent, 0);

						if (pendingIntent != null) {
							// With the cache service bound it is called directly. Otherwise a
							// DOWNLOAD intent with the AUTOPLAY extras starts it.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent intentToSend = new Intent("com.torvevio.ray.suonolires.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intentToSend.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", audioItem.uri);
								intentToSend.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", true);
								intentToSend.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intentToSend);
							}
							logPlay = true;
						}
						else {
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A plain download has the same bound-or-intent choice, without autoplay.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							Intent intentToSend = new Intent("com.torvevio.ray.suonolires.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intentToSend.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", audioItem.uri);
							intentToSend.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", false);
							startService(intentToSend);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both play groups play the track at the item's position.
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_PLAY_TRACK_NAME: {
				playTrack(id);
				logPlay = true;
				break;
			}
			// Pause and stop act only when the chosen row is the current index of the playlist
			// that the service is playing.
			case MENU_GROUP_PAUSE_TRACK: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
					if (isPlaying && playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case MENU_GROUP_STOP_TRACK: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
					if (isPlaying && playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			// For the current track of the playing playlist, the service seeks to 0. Separately,
			// the cache record for the track's uri has its value set to 0. The list redraws if
			// either step happened.
			case MENU_GROUP_RESET_TRACK: {
				if (audioService != null && playlist != null) {
					boolean recyclerViewChanged = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
					if (isPlaying && playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						recyclerViewChanged = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getItemUri(id), 0);
						recyclerViewChanged = true;
					}
					if (recyclerViewChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intentToSend = new Intent("com.torvevio.ray.suonolires.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intentToSend.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", audioItem.uri);
							startService(intentToSend);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Cache-and-play and the play groups log a single Play event each.
		if (logPlay) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio487914");
		}

		return true;
	}

	/**
	 * Called every time a dialog is about to be shown. The info dialog is filled from the
	 * trackInfo fields, and the progress dialog starts the matching lookup task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The info dialog is filled only while showingTrackInfo is set and the view from
				// onCreateDialog exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0?
							getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Each optional field shows its heading, divider line and text together when
					// non-empty, and hides all three otherwise. The same pattern repeats for
					// album, year, status and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is restored in a post because a scroll set before layout
							// would be limited by content that has not been measured yet.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams use Html7Task unless the uri failed last time, assets use AssetInfoTask
			// on an opened descriptor, and anything else uses StreamInfoTask. Every callback goes
			// through showTrackInfo.
			case DIALOG_PROGRESS: {
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final StreamInfo result) {
									if (infoTask != null) {
										infoTask = null;
										// A stream without a status line is not asked again.
										if (result == null) {
											// After a null result, the next request for this same
											// stream skips the network lookup.
											lastBadHtml = item.uri;
										}
										showTrackInfo(item, result);
									}
								}
							};
							Html7Task html7Task = new Html7Task(callback);
							infoTask = html7Task;
							html7Task.execute(new String[] {item.uri});
						}
						else {
							// A stream that failed last time is shown right away with
							// StreamInfo.empty(), which gives the title-only layout.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final StreamInfo result) {
								if (infoTask != null) {
									infoTask = null;
									showTrackInfo(item, result);
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							try {
								// Asset paths are relative to the playlist folder when it is
								// non-empty. For example, folder "a" and uri "b.mp3" give
								// "a/b.mp3".
								String path = "";
								if (playlist.folder != null &&
									"".equals(playlist.folder) == false) {
									path += playlist.folder + "/";
								}
								path += item.uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								// The dialog swap is posted instead of being done directly,
								// because this code is running inside onPrepareDialog for the
								// progress dialog.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// This branch is reached with no pending item, for example after the fetch was
					// cancelled. The progress dialog is then replaced without fetching anything.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
					Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	/**
	 * The progress dialog's cancel stops the lookup. The info dialog's view is kept in
	 * trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only when a task is running. The progress dialog is
						// removed so that it is created fresh the next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so a closed dialog is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
		}

		if (dialog != null) {
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * True for a non-null uri that differs from the one remembered failure. For example, after A
	 * fails, B is allowed; after B then fails, A is allowed again.
	 */
	protected boolean isNewHtml(String uri) {
		boolean valid = false;
		if (uri != null && uri.equals(lastBadHtml) == false) {
			valid = true;
		}
		return valid;
	}

	/**
	 * Task state is cleared at once. The dialog work is posted to the handler, since task
	 * callbacks may run outside onPrepareDialog's call stack.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result)
	{
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					final String newline = System.getProperty("line.separator");
					// StreamInfo.empty() is compared by identity. A real result appends its title
					// after a blank line (for example "Radio" then "Now") and builds the status
					// block that is stored as trackInfoShoutcast.
					if (result != null && result != StreamInfo.empty()) {
						trackInfoTitle = item.title;
						if (result.getTitle().length() > 0) {
							trackInfoTitle += newline + newline;
							trackInfoTitle += result.getTitle();
						}
						// A non-zero status selects the online text, and zero selects offline.
						String status = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						status += newline +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, result.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners, result.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = status;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared, and the description comes from
					// the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// This runs after a failed live lookup has updated lastBadHtml, so that
					// failure is logged as "Invalid 7.html".
					Analytics.logDetail("Audio", "Show Track Info",
						isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch, and the control bar keeps its colour. The text
		// colour still goes to applyThemeColors, where -1 means "use the theme".
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The same listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, action)
			.setNegativeButton(android.R.string.cancel, action)
			.setOnCancelListener(cancelAction).create().show();
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri for
	 * streams, uses the uri when there is no title, and wraps the result in listening_to. For
	 * example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String trackTitle = "";
		String artist = "";
		String album = "";
		String year = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Parentheses are added only when at least one of artist, album or year is
				// present. A title with none of them stays as it is.
				if (hasArtist ||
						hasAlbum ||
						hasYear) {
					trackTitle = title;
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", ";
							trackTitle += album;
						}
						if (hasYear) {
							trackTitle += ", ";
							trackTitle += year;
						}
					}
					else
					if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", ";
							trackTitle += year;
						}
					}
					else
					if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
					title = trackTitle;
				}
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackTitle = title;
			}
			else {
				String url = item.uri;
				if (url != null) {
					if (url.length() > 0) {
						trackTitle = item.uri;
					}
				}
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Called from CacheSyncTask's background thread. A null or empty file name counts as missing.
	 */
	boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Gives the service a newly loaded playlist while keeping its playback position. When the
	 * service holds a different playlist, the method returns without changing the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service's playlist already matches the local one, the index transfer is
				// skipped and only the player state and the new instance are passed on.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item being
					// played. Otherwise the new playlist is searched by item, then by uri, and -1
					// is used when nothing is playing.
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// The new playlist's current index is changed only for a valid index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the player state, so saveListPosition records the
				// right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String noun = "";
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE: {
				noun = getString(R.string.ringtone);
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION: {
				noun = getString(R.string.notification_sound);
				break;
			}
			case RINGTONE_TYPE_ALARM: {
				noun = getString(R.string.alarm_sound);
				break;
			}
			// Only the three RingtoneManager types are accepted. Callers pass only those
			// constants.
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return noun;
	}

	private void applyThemeColors(int swatchColor)
	{
		// -1 means "take the colour from the toolbar theme". If the theme does not resolve,
		// activeColor keeps its previous value.
		if (swatchColor == -1) {
			// get colour from theme
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeId));
				activeColor = swatchColor;
			}
		}
		else {
			activeColor = swatchColor;
		}
		// The inactive colour starts equal to the active colour and is then derived from the
		// toolbar theme when one resolves.
		inactiveColor = activeColor;
		int themeId;
		if ((themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapContext(this, themeId), activeColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Repeat and shuffle modes are stored in this one named preferences file.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.torvevio.ray.suonolires.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.Repeat getRepeatMode() {
		Playlist.Repeat mode = loadSavedRepeatMode();
		// loadSavedRepeatMode returns null only when there are no preferences, because otherwise
		// it falls back to OFF. The playlist and service fallbacks apply only in that case.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.Repeat.OFF;
			}
		}
		return mode;
	}

	private Playlist.Shuffle getShuffleMode() {
		Playlist.Shuffle mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else
			if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.Shuffle.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.Repeat loadSavedRepeatMode() {
		Playlist.Repeat mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name());
			// Enum.valueOf throws if the stored name is not a Repeat constant.
			mode = Playlist.Repeat.valueOf(repeatModeName);
		}
		return mode;
	}

	private Playlist.Shuffle loadSavedShuffleMode() {
		Playlist.Shuffle mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
				Playlist.Shuffle.SEQUENTIAL.name());
			mode = Playlist.Shuffle.valueOf(shuffleModeName);
		}
		return mode;
	}

	/**
	 * The mode is applied to the service and to the playlist, drawn on the indicator, and
	 * committed synchronously to preferences, in that order.
	 */
	private void setRepeatMode(Playlist.Repeat mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The local playlist is reshuffled when shuffle is turned on. The service's playlist is
	 * reshuffled only when its order differs, so when both fields hold the same object it is not
	 * shuffled twice.
	 */
	private void setShuffleMode(Playlist.Shuffle mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.Shuffle.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.Shuffle.SHUFFLE) {
				boolean shuffleNeeded = false;
				if (playlist != null) {
					shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
				}
				else {
					shuffleNeeded = true;
				}
				if (shuffleNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void updateRepeatIndicator(Playlist.Repeat repeat) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorForFilter = -1;
			switch (repeat) {
				// OFF uses the inactive colour. ONE_TRACK and ALL_TRACKS use the active colour
				// with their own icons.
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorForFilter = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorForFilter = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					colorForFilter = activeColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorForFilter = inactiveColor;
					repeatIndicator.setColorFilter(colorForFilter, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(colorForFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.Shuffle mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorForFilter = -1;
			switch (mode) {
				// SHUFFLE keeps whatever drawable is already set and only changes its tint.
				case SHUFFLE: {
					colorForFilter = activeColor;
					break;
				}
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorForFilter = inactiveColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorForFilter = inactiveColor;
					shuffleIndicator.setColorFilter(colorForFilter, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(colorForFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The first call creates the toast, and later calls change its text and show it again.
	 */
	private void showToast(String toastMsg) {
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * The request is stored first so that the permission callbacks can resume it. Without storage
	 * permission, the user sees a rationale dialog or the system prompt. With the permission, the
	 * action runs at once and the pending state is cleared.
	 */
	private void runPendingRingtoneAction(int requestCode, int item) {
		pendingRingtoneRequestCode = requestCode;
		pendingRingtoneItem = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK asks for the permission using the stored request code.
			// Negative or cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogAction =
						new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
				            case DialogInterface.BUTTON_POSITIVE:
				            	ActivityCompat.requestPermissions(Audio487914.this,
							            new String[] {
							                Manifest.permission.WRITE_EXTERNAL_STORAGE,
							            },
				                    pendingRingtoneRequestCode);
				                break;

				            case DialogInterface.BUTTON_NEGATIVE:
				    			pendingRingtoneRequestCode = -1;
				    			pendingRingtoneItem = -1;
				                break;

				            default:
				    			pendingRingtoneRequestCode = -1;
				    			pendingRingtoneItem = -1;
				            	break;
				        }
				    }
				};

				DialogInterface.OnCancelListener cancelAction =
						new DialogInterface.OnCancelListener() {
			    	@Override
			    	public void onCancel(DialogInterface dialog) {
		    			pendingRingtoneRequestCode = -1;
		    			pendingRingtoneItem = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogAction, cancelAction);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
						},
					requestCode);
			}
		}
		else {
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE: {
					setAsRingtone(item, RINGTONE_TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
					setAsRingtone(item, RINGTONE_TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_SET_ALARM_SOUND: {
					setAsRingtone(item, RINGTONE_TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRingtoneRequestCode = -1;
			pendingRingtoneItem = -1;
		}
	}

	/**
	 * Stores the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package, whose return is handled in onActivityResult with
	 * REQUEST_CODE_CAN_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int item) {
		pendingRingtoneRequestCode = requestCode;
		pendingRingtoneItem = item;

		DialogInterface.OnClickListener dialogAction = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		            case DialogInterface.BUTTON_POSITIVE:
				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.torvevio.ray.suonolires"));
				        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
		                break;

		            case DialogInterface.BUTTON_NEGATIVE:
		    			pendingRingtoneRequestCode = -1;
		    			pendingRingtoneItem = -1;
		                break;

		            default:
		    			pendingRingtoneRequestCode = -1;
		    			pendingRingtoneItem = -1;
		            	break;
		        }
		    }
		};

		DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel(DialogInterface dialog) {
    			pendingRingtoneRequestCode = -1;
    			pendingRingtoneItem = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, dialogAction, cancelAction);
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and a track that is not a live
	 * stream. A ringtone also requires telephony. The track, the folder and the type are then
	 * handed to SetRingtoneService.
	 */
	private void setAsRingtone(int item, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem currentItem = null;
				if (playlist.isValidIndex(item)) {
					currentItem = playlist.getItem(item);
				}
				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torvevio.ray.suonolires.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.torvevio.ray.suonolires.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torvevio.ray.suonolires.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the playlist's current index, then reads the item through the adapter, so recyclerView
	 * must exist. Playback starts only when a service reference is held.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = null;
		if (adapter != null) {
			playlistAdapter = (PlaylistAdapter) adapter;
		}
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
			    Intent aoIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    aoIntent.putExtra("com.torvevio.ray.suonolires.extra.TRACK_INDEX", position);
			    startService(aoIntent);

			    // Clearing titleView makes the next setTitleText look the view up again.
			    titleView = null;

			    // If the service reference is held but not bound, the PLAY intent is also used to
			    // bind. Otherwise the UI is refreshed at once.
			    if (serviceBound == false) {
					bindRequested = true;
				    bindService(aoIntent, playerConnection, Context.BIND_AUTO_CREATE);
			    }
			    else {
				    // update the player ui and refresh the recycler view
				    updatePlayerUi();
			    }
			}
		}
	}

	/**
	 * Registers a template playlist with the manager and sends EXPAND with the four track resource
	 * arrays, asking the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or as
	 * an ERROR broadcast.
	 */
	private void expandPlaylist() {
		final String filename = "Audio487914_playlist.json";

		Intent serviceIntent = new Intent("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio487914_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio487914/playlist_0";
		builder.loadMethod = Playlist.LoadMethod.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager holds a single static current playlist, which savePlaylist and the receivers
		// also use. It must be set before the intent is sent.
		Audio487914_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio487914_track_files);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio487914_track_titles);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio487914_track_descriptions);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio487914_track_types);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The refresh indicator stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter or swaps its playlist, restores the scroll position, and then uses any
	 * autoplay request once a service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this,
					this,
					playlist, R.layout.audio_list_row_audio487914);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if (playlist != null && audioService != null) {
				boolean playing = false;
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playing = playlist.isSamePlaylist(servicePlaylist);
					// Read as isStopped || (isPaused && !playing). For example, with autoPlayTrack
					// 2 and a stopped service, track 2 plays. A service paused on another playlist
					// also plays it. A service paused on this playlist is left paused.
					if (audioService.isStopped() ||
							audioService.isPaused() && !playing) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else {
					// Without an explicit track, autoPlayPending alone can start track 0.
					if (!autoPlayPending) {
						return;
					}
					Playlist servicePlaylist = audioService.getPlaylist();
					playing = playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() ||
							audioService.isPaused() && !playing) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private void restoreListPosition() {
	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	// Activity-private preferences hold the saved first visible row, which defaults to row
	    	// 0.
	    	int firstVisibleItemPosition = preferences.getInt("listIndex", 0);
	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(firstVisibleItemPosition);
	        }
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is completely visible, is saved as 0.
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);

					if (playlist != null) {
						// The player state and current index are stored next to the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Controls are enabled only while the service holds this playlist. The seek bar's maximum is
	 * the service duration, so progress and position use the same units.
	 */
	private void updatePlayerUi() {
		boolean controlsEnabled = false;
		// seekBar is assigned on every call, which replaces the null that onStop left.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				controlsEnabled = true;
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service text overwrites the title only when no title view is cached, no
					// title is set, or the title shows no_track.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// This starts the progressUpdater loop for a playing service.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call. Only changes made by the user seek
				// the service, and only while it holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}

			// The disabled state shows 0:00 times, the play button and the no_track title, and
			// redraws the list.
			if (!controlsEnabled) {
				seekBar.setEnabled(false);

				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTitleText(getString(R.string.no_track));
				showBlinkText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			// Playing is shown only for this playlist, so another screen's playback leaves the
			// play button visible. Exactly one of play and pause is visible.
			if (!isPlayingCurrentPlaylist()) {
				playing = false;
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showBlinkText() {
		if (blinker != null) {
			// This needs currentTimeView to have been cached already by setCurrentTimeText.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * statusText is recorded even when the view does not exist yet.
	 */
	private void setTitleText(String nowPlayingText) {
		statusText = nowPlayingText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(nowPlayingText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void refreshPlaylist(long maxAge) {
		String filename = "Audio487914_playlist.json";
		Intent serviceIntent = new Intent("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.action.LOAD", null, this, Audio487914_PlaylistManager.class);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILENAME", filename);
		// maxAge is passed in milliseconds: 0 from onCreate while track info was open, otherwise
		// one day.
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		final String filename = "Audio487914_playlist.json";

		Intent serviceIntent = new Intent("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.action.SAVE", null,
			this, Audio487914_PlaylistManager.class);
		serviceIntent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILENAME", filename);
		// The playlist is placed in the manager's static slot before the SAVE intent is sent, so
		// the service reads this playlist.
		Audio487914_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvevio.ray.suonolires.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else
			if ("com.torvevio.ray.suonolires.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the field, keeps the
	 * user's modes, is synced to the service, and redraws the list and indicators.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean serviceIsPlayingCurrentPlaylist = true;
			if ("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is checked before the playlist is replaced, because afterwards the
				// comparison would be against the new one. A null service counts as not playing; a
				// service with no playlist counts as playing.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceIsPlayingCurrentPlaylist = false;
				}
				// The modes are captured before the swap so that the new playlist keeps the user's
				// choices rather than the values it was loaded with.
				Playlist.Repeat oldRepeatMode = getRepeatMode();
				Playlist.Shuffle oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio487914_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// syncServicePlaylist runs before the adapter refresh, so the current index
					// copied from the service is drawn.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist.
					savePlaylist();

					// When the service was on this playlist, or had none, it is given the new
					// instance.
					if (serviceIsPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else
			if ("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from resources through an
				// expansion.
				expandPlaylist();
			}
			else
			if ("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The handling mirrors PLAYLIST_LOADED without an explicit save, because
				// expandPlaylist already asked the manager to save after expanding.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceIsPlayingCurrentPlaylist = false;
				}
				Playlist.Repeat oldRepeatMode = getRepeatMode();
				Playlist.Shuffle oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio487914_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The refresh indicator is hidden even when the manager returned no playlist.
				hideRefreshAction();
			}
			else
			if ("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else
			if ("com.torvevio.ray.suonolires.Audio487914.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING hides the refresh indicator. Enum.valueOf throws on an
					// unknown status name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
}
