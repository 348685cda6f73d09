/*
 * Shows one playlist as a scrolling list with playback controls, and drives a bound player service
 * and a bound cache service from it. The playlist is either built at once from resource arrays or
 * requested from Audio487924_PlaylistManager by intent. In the second case the result comes back
 * through that class's static shared playlist and is announced by local broadcast. The seek bar,
 * time labels, title and play/pause buttons follow the player service only while the service holds
 * the same playlist as the activity; they are fed by its broadcasts and by a once-a-second
 * updater. Services and receivers are acquired in onStart and released in onStop, and a background
 * cache sync runs once both services are bound and a playlist exists. Row context menus set a
 * track as a sound through a chain of permission requests, share a track, or look up track info
 * through a loading dialog that is then replaced by an info dialog.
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */

public class Audio487924 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean ENABLE_ANALYTICS = true;
	/**
	 * One checker for all instances; isParentReachable asks it whether this activity has the
	 * "material" theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Showing
	 * DIALOG_LOADING is what starts a track info lookup, in onPrepareDialog, and the lookup's
	 * result replaces it with DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_LOADING = 3;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and comparing it with the no_track string decides whether later updates
	 * may replace the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
	 * can outlive an unbind; nearly every use checks it for null first.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null once a sync has been started in the current start/stop cycle; startCacheSync won't
	 * start another until onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the most recently created info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * What the info dialog shows. These are plain fields so onSaveInstanceState can store them and
	 * a recreated activity can show the same dialog again. A null or empty field hides its
	 * section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is under way. The context menu sets it before showing the loading
	 * dialog, onPrepareDialog reads it to pick a lookup, and it is cleared once a result or
	 * failure arrives. While set it is saved, and a restored activity then counts as showing track
	 * info.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so cancelling the loading dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose Html7Task lookup returned null; isNewHtml skips a second
	 * lookup of that same uri. It is volatile so a write from the lookup listener is seen by other
	 * threads, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the manager service rather than straight from
	 * resources. It picks the load path in onCreate, and it makes onStop save the playlist and
	 * onRestart reload it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose expanded action view is the spinner; null until the menu is built,
	 * or when refresh isn't offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Spinner request made before refreshItem existed; onCreateOptionsMenu honours it, and it
	 * survives recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be up. Its OK button or a cancel clears it, and it is
	 * saved so a recreated activity reopens the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. After onServiceConnected or syncServicePlaylist it may be the very
	 * instance the player service holds, so changes such as shuffling reach both.
	 */
	private Playlist playlist;
	private AudioCacheManager cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from the app's accent colour, and share text
	 * passes it to AppInfo.getDisplayName.
	 */
	int accentColor = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and the row waiting on a permission
	 * answer; -1 in both means nothing is pending. Each path that completes or abandons the
	 * request resets both.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick repeated toggles replace its text rather than
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the player controls. applyThemeColors overwrites both: primary is for active
	 * controls and secondary for inactive shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until onStop; serviceBinding marks a bind call
	 * in flight so onStart and playTrack don't bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide both which context menu entries are added and whether choosing them does
	 * anything.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareItem = true;
	/**
	 * Phase of the paused-time blink; each titleBlinker tick shows or hides the label by it and
	 * then flips it.
	 */
	private boolean currentTimeVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; lookup
	 * results are posted through it before any dialog is touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" extra, -1 for none. It plays once the playlist and the
	 * player service are both present, from onServiceConnected or refreshPlaylistView, whichever
	 * runs with the other already in place, and is then reset.
	 */
	private int autoPlayTrack = -1;

	//----------------------------------------------------
	//
	//  ServiceConnection implementations
	//
	//----------------------------------------------------

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// On connect the UI is first refreshed from the service, then the two playlists are
		// reconciled, then any pending autoplay runs. Last, the mode icons are refreshed and the
		// cache sync is tried, because this may be the second of the two bindings it waits for.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; the result is checked for null
			// before it is used below.
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (playerService != null && isCurrentPlaylistPlaying() && playerService.getState() == AudioService.State.Paused)
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}
			if (playlist != null && playerService != null)
			{
				// If the service already holds a non-empty copy of the same playlist, the activity
				// adopts the service's instance so both share its current index and state. If the
				// service holds nothing, it is given the activity's playlist. A different
				// non-empty playlist in the service is left playing, and the player area then
				// stays in its "no track" form.
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						playerService.playerType = 0;
						playerService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					playerService.setPlaylist(playlist);
					playerService.playerType = 0;
					playerService.setAutoPlay(false);
				}
				// autoPlayTrack wins over autoPlayPending, and both are cleared so the start
				// happens once. Example: the activity starts with AutoPlayTrack 4 and builds its
				// playlist before the service connects; refreshPlaylistView skips autoplay without
				// a service, so playTrack(4) runs here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset; playerService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder service)
		{
			// Points the cache service at the shared record file and passes the activity-specific
			// record file name to mergeAndDeleteFile, both before any sync reads the records.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio487924_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			// Only the bound flag and cacheClient are reset; cacheService keeps its last
			// reference.
			cacheBound = false;
			cacheClient = null;
		}
	};

	// Toggles the current-time label so it blinks while playback is paused.
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs on each TitleBlinker tick. The visibility follows the flag before it is
			// flipped, and the flag starts false, so ticks go hidden, shown, hidden and so on.
			// stopTitleBlink ends the ticks and forces the label visible.
			if (currentTimeView != null)
			{
				if (currentTimeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (playerService != null)
			{
				if (seekBar != null)
				{
					// getPosition returns -1 when there is no position; the label then reads 0:00.
					int position = playerService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Re-posts itself only while playing, so a pause or stop ends the chain;
					// updatePlaybackUi posts it again when playback resumes.
					if (playerService.isPlaying())
					{
						seekBar.postDelayed(Audio487924.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the text shared for a track: the title, followed by a bracketed list of whichever of
	 * artist, album and year are non-empty, joined by ", ". Examples: artist A and year 1999 give
	 * "Song (A, 1999)", only album B gives "Song (B)", and none gives "Song". A missing title
	 * falls back to the uri alone, a null item gives empty text, and the result is always passed
	 * through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Streams get a space and their uri appended. Example: "Song (A)" becomes "Song
				// (A) " followed by the stream uri.
				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Entry point for setting a sound once the write-settings question is settled. It parks
	 * request and track first, because a storage permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingTrack. With storage already granted it acts
	 * at once and clears the pair. Otherwise it either shows a rationale dialog whose OK leads to
	 * the system request, or asks directly; both use request itself as the permission request
	 * code.
	 */
	private void setAudioWithPermission(int request, int track)
	{
		pendingRequest = request;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						// Only BUTTON_POSITIVE goes on to the system request. Any other answer
						// clears the pending pair, so a stale track can't be set later.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio487924.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								return;
							default:
								pendingRequest = -1;
								pendingTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						pendingRequest = -1;
						pendingTrack = -1;
					}
				});
				return;
			}
			// The permission request code is the sound request number, so
			// onRequestPermissionsResult can tell which sound to set from the code alone.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			return;
		}
		// Request codes map to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
		// TYPE_ALARM. These are the values getSoundTypeName accepts.
		switch (request)
		{
			case 1:
				setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age in
	 * milliseconds. onCreate passes 0 while track info is shown or being looked up, and one day
	 * otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.action.LOAD", null, this,
				Audio487924_PlaylistManager.class);
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILENAME", "Audio487924_playlist.json");
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream. A real result is anything but null or the shared
	 * StreamInfo.empty() instance, compared by reference. It puts the stream's current title under
	 * the playlist title and builds a five-line block: online or offline, current and unique
	 * listeners, peak, maximum and bitrate. Otherwise only the playlist title shows. Artist, album
	 * and year are always emptied, which hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		if (info != null && info != StreamInfo.empty())
		{
			String nl = System.getProperty("line.separator");
			// Example: playlist title "Radio" and stream title "Song" give "Radio", an empty line,
			// then "Song"; an empty stream title leaves just "Radio".
			trackInfoTitle = info.getTitle().length() > 0 ? item.title + nl + nl + info.getTitle() : item.title;
			// A status of 0 reads as offline, any other value as online.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(nl)
					.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)).append(nl)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completion path for live stream lookups. The task references are cleared at once, so a save
	 * during the hand-off won't restart the lookup, and the dialog work is posted to the handler's
	 * thread. The analytics label is chosen after the listener may have stored a failed uri in
	 * lastBadHtml, so a lookup that returned null logs "Invalid 7.html".
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_LOADING);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logDetail("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Clears what the track info dialog shows, before a lookup's result is filled in.
	 */
	void resetTrackInfo()
	{
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Drops a track info dialog left from an earlier lookup, so the next
	 * showDialog(DIALOG_TRACK_INFO) builds it anew and onPrepareDialog fills it.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Shows the trackInfo fields in the track info dialog when it is open: the dialog is built
	 * anew, and onPrepareDialog fills its views.
	 */
	void refreshTrackInfoViews()
	{
		if (showingTrackInfo)
		{
			removeDialog(DIALOG_TRACK_INFO);
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the inactive tint. SHUFFLE keeps whatever
	 * drawable is set and uses the active tint. Any other value also gets the plain icon in the
	 * inactive tint.
	 */
	private void updateShuffleIcon(Playlist.Shuffle mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and then to the service's, refreshes the
	 * icon, and commits the mode under PLAYLIST_MODE. commit writes before it returns, so
	 * readShuffleMode sees the new mode at once. Switching to SHUFFLE reshuffles; switching to
	 * SEQUENTIAL only sets the field here. The toast appears only for a non-empty message, so menu
	 * selections, which pass null, are silent.
	 */
	private void applyShuffleMode(Playlist.Shuffle mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.Shuffle.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (playerService != null)
		{
			servicePlaylist = playerService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled separately only when its order differs, so a shared
			// instance is not shuffled twice.
			if (mode == Playlist.Shuffle.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK uses the repeat-one icon in
	 * the active tint, and ALL_TRACKS uses the plain icon in the active tint.
	 */
	private void updateRepeatIcon(Playlist.Repeat mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, then on the activity's playlist, refreshes the icon and
	 * commits the mode under REPEAT_MODE, where getRepeatMode reads it first. A null or empty
	 * message skips the toast.
	 */
	private void applyRepeatMode(Playlist.Repeat mode, String message)
	{
		if (playerService != null)
		{
			playerService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal without a button, so every way out of the dialog is handled.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Of the two buttons, pause shows only when playing is true and the service holds this
	 * activity's playlist; otherwise play shows. Example: while the service plays another
	 * playlist, play stays visible here even though something is playing. The views are looked up
	 * lazily and kept in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false unless the cache service is bound and fileName is non-empty; otherwise it
	 * checks that the path the cache service gives for that name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A null uri counts as not new. Only one failed uri is remembered: with two failing streams A
	 * and B, looking up A, then B, then A queries A again, because B replaced it.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * On Android M and later this permission is needed before a sound can be set. The request is
	 * parked as in setAudioWithPermission, and OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult checks. Any other button or a cancel
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int request, int track)
	{
		pendingRequest = request;
		pendingTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface di, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torvevio.ray.suonolires"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						pendingRequest = -1;
						pendingTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface di)
			{
				pendingRequest = -1;
				pendingTrack = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the player service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Called with the playlist just loaded, which is already the activity's playlist field, so
		// matches(playlist) compares the service's list with the new one. When they differ but are
		// the same playlist, the current track is carried over: the service's own index if it
		// still points at the playing item, else that item's place in the new list, found by item
		// and then by uri. Example: the playing uri sat at index 2 and is at index 5 in the new
		// list, so index 5 becomes current.
		if (playerService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = playerService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.validate();
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						// A different playlist in the service is left alone.
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.same(currentPlaylist.getItem(currentIndex), playerService.getCurrentItem()))
					{
						AudioItem playingItem = playerService.getCurrentItem();
						if (playingItem != null)
						{
							currentIndex = newPlaylist.indexOf(playingItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(playingItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the player's current state.
				newPlaylist.playerState = playerService.getState();
			}
			// This is also reached when the service had no playlist; the new list then becomes the
			// service's as it is.
			playerService.setPlaylist(newPlaylist);
			playerService.playerType = 0;
		}
	}

	/**
	 * The cache records are reconciled once both the player and the cache service are bound and the
	 * playlist is there.
	 */
	private void startCacheSync()
	{
		// All four conditions matter: both bindings, a playlist, and no earlier task in this
		// start/stop cycle. Both binding callbacks and the playlist broadcasts call this, and only
		// the first call that finds everything in place starts the task. The task reaches the
		// activity through its activity field, which is set before execute.
		if (serviceBound && cacheBound && playlist != null && cacheTask == null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Works out the control tints. A color of -1 means use the toolbar theme's text colour, and
	 * without such a theme primaryColor keeps its previous value. secondaryColor starts as
	 * primaryColor and becomes the theme's inactive version of it when the theme exists. Play,
	 * pause, prev, next and the labels get the primary tint, and both mode indicators get the
	 * secondary one.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapContext(this, themeId), primaryColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	private void setTrackAsSound(int position, int type)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones, telephony. Each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, its playlist's folder and the sound type go to SetRingtoneService;
					// its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torvevio.ray.suonolires.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torvevio.ray.suonolires.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torvevio.ray.suonolires.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes position current and starts it. The index is set on the activity's playlist even when
	 * nothing can play. The service is told only when the adapter has an item at that position and
	 * a service reference exists; it is given this playlist and then a play intent with
	 * TRACK_INDEX. titleView is dropped so that setTrackTitle finds the view again.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.playerType = 0;
			playerService.setAutoPlay(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.torvevio.ray.suonolires.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			// When not bound yet, the same intent is used to bind, and onServiceConnected
			// refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; anything else throws
	 * IllegalArgumentException. Callers must pass these values, even on their error-toast paths.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives to be saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The intent carries only
	 * resource ids and the file name. A skeleton playlist with path, load method, the current
	 * modes and this class's name as id goes through the manager's static shared playlist. The
	 * spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio487924_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio487924/playlist_1";
		builder.loadMethod = Playlist.LoadMethod.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio487924_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487924_track_files);
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487924_track_titles);
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487924_track_descriptions);
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487924_track_types);
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILENAME", "Audio487924_playlist.json");
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Shows the current playlist: the adapter is created once and afterwards only given the new
	 * playlist, and the saved scroll position is restored. A pending autoplay runs only when the
	 * service is stopped, or paused on a different playlist, so a track already playing or paused
	 * on this playlist isn't restarted. Example: if the service is playing another playlist,
	 * neither test holds and nothing starts, yet autoPlayTrack is still cleared.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487924));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && playerService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
				// && binds tighter than ||, so this reads as: stopped, or paused and not on this
				// playlist.
				if (playerService.isStopped() || playerService.isPaused() && !isCurrent)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay pending nothing more happens, and autoPlayPending stays false.
				if (!autoPlayPending)
				{
					return;
				}
				boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused() && !isCurrent)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while the list position uses the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.torvevio.ray.suonolires.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Checks the stored preference first, then the playlist, then the service, then falls back to
	 * OFF. readRepeatMode returns null only when no preferences object comes back, and otherwise
	 * defaults to OFF. So with preferences available, nothing stored gives OFF, whatever the
	 * playlist says.
	 */
	private Playlist.Repeat getRepeatMode()
	{
		Playlist.Repeat mode = readRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getRepeatMode();
			}
			else
			{
				mode = Playlist.Repeat.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL; with preferences available, nothing
	 * stored gives SEQUENTIAL.
	 */
	private Playlist.Shuffle getShuffleMode()
	{
		Playlist.Shuffle mode = readShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getShuffleMode();
			}
			else
			{
				mode = Playlist.Shuffle.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name isn't a Repeat constant.
	 */
	private Playlist.Repeat readRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.Repeat.valueOf(preferences.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()))
				: null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name isn't a Shuffle constant.
	 */
	private Playlist.Shuffle readShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.Shuffle.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.Shuffle.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row under listIndex, together with the playlist's player
	 * state and current index; onPause and the refresh item call it.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the top is stored instead.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
	 * much of the player-area logic and all AudioServiceReceiver handling depend on it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * Before Android M no special permission is needed, so this is true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view is what shows the spinner, and the pending flag is
	 * cleared once that has happened.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
		{
			// The menu isn't ready yet; show the spinner once it is.
			refreshPending = true;
		}
	}

	/**
	 * Also drops any pending request, so a rebuilt menu won't show the spinner again.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Brings the player area in line with the service. The seek bar is looked up anew on each call
	 * because onStop drops it. When the service holds this playlist, the bar is enabled; once the
	 * service is prepared, the bar takes the duration as its max, and the position and both time
	 * labels are set. progressUpdater is posted while playing. Otherwise everything resets to 0:00
	 * and "no track", blinking stops and the rows are redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (playerService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (playerService.isPrepared())
				{
					seekBar.setMax(playerService.getDuration());
					// The title is taken from the service only when none is shown yet or it reads
					// "no track", so an error message or newer text set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(playerService.getNowPlayingText());
					}
					int position = playerService.getPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = playerService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. A user drag seeks the service only while
				// it holds this playlist, but the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && playerService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static shared playlist and sends the SAVE
	 * action with the playlist file name; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.action.SAVE", null, this,
				Audio487924_PlaylistManager.class);
		intent.putExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.FILENAME", "Audio487924_playlist.json");
		Audio487924_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void stopTitleBlink()
	{
		// The label is forced visible because a blink tick may have left it hidden.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//----------------------------------------------------
	//
	//  PlaylistAdapter.OnTrackClickListener implementation
	//
	//----------------------------------------------------

	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		// Starts the row and logs a Play event under this activity's name.
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio487924");
	}

	//----------------------------------------------------
	//
	//  PlaylistAdapter.OnTrackContextMenuListener implementation
	//
	//----------------------------------------------------

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Group ids name the action and item ids carry the row, so onContextItemSelected can read
		// both back from the chosen MenuItem. Groups 1 to 3 match the sound request numbers used
		// by the permission flow, 4 is share and 6 is track info. Nothing is added for an invalid
		// row.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs telephony; notification and alarm sounds don't.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio487924_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent is reachable only under the "material" theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the system write-settings screen. If the permission is now
	 * held and a request is parked, the flow continues with the storage check; if it isn't held,
	 * the request is dropped. Only the permission state is checked, not resultCode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequest != -1 && pendingTrack != -1)
					{
						setAudioWithPermission(pendingRequest, pendingTrack);
					}
				}
				else
				{
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play hands the activity's playlist to the service and starts
	 * its current index, or 0 without a playlist. Prev and next move the service when it holds
	 * this playlist; otherwise they only move this playlist's selection and redraw the rows.
	 * Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, each step with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (playerService != null)
				{
					playerService.setPlaylist(playlist);
					playerService.playerType = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.torvevio.ray.suonolires.extra.TRACK_INDEX", trackIndex);
					// PLAYER_TYPE 0 matches the playerType value the activity sets on the service
					// elsewhere.
					intent.putExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio487924");
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.Shuffle mode = getShuffleMode();
				if (mode == Playlist.Shuffle.SEQUENTIAL)
				{
					applyShuffleMode(Playlist.Shuffle.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.Shuffle.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.Repeat repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						applyRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK:
					{
						applyRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS:
					{
						applyRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}

	/**
	 * Reads the row from the item id and the action from the group id. An item id of -1, and any
	 * unknown group, goes to super; a recognised group returns true even when its checks let
	 * nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int groupId = item.getGroupId();
			int position = id;
			switch (groupId)
			{
				// Track info: the item is parked and the loading dialog shown, and onPrepareDialog
				// then starts the lookup for it.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(DIALOG_LOADING);
						}
					}
					break;
				case 1:
					// On Android M and later, write-settings permission is sought first; that path
					// returns through onActivityResult before the storage check.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					// Shares the row's text as plain text; a null playlist or item shows an error
					// toast and nothing is started.
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String copyText = buildNowPlayingText(audioItem);
								if (copyText.length() == 0)
								{
									copyText = getString(R.string.listening_to, AppInfo.getDisplayName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, copyText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
										.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 11:
					// Download then play, for remote, non-live items only. The play request is
					// wrapped in a PendingIntent and handed over with the download. Each
					// PendingIntent takes its own code from RequestCodes.next, because
					// PendingIntents with the same code and equal intents are reused rather than
					// created anew.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							final int playRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent intent = new Intent("com.torvevio.ray.suonolires.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.torvevio.ray.suonolires.extra.TRACK_INDEX", position);
							intent.putExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								intent.putExtra("com.torvevio.ray.suonolires.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.torvevio.ray.suonolires.extra.PLAYLIST_MANAGER_PREFIX",
									Audio487924_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								intent.putExtra("com.torvevio.ray.suonolires.extra.TITLE", itemTitle);
							}
							Intent loadManagerIntent = Audio487924_PlaylistManager.createLoadIntent(this,
									"Audio487924_playlist.json");
							// The play request also carries a PendingIntent for the manager's load
							// intent for this playlist file.
							intent.putExtra("com.torvevio.ray.suonolires.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadManagerIntent, 0));
							PendingIntent pendingAction = PendingIntent.getService(this, playRequestCode, intent, 0);
							if (pendingAction != null)
							{
								// When the cache service is bound it is called directly; otherwise
								// a DOWNLOAD intent with AUTOPLAY true carries the same request.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingAction);
								}
								else
								{
									Intent downloadIntent = new Intent("com.torvevio.ray.suonolires.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY_INTENT", pendingAction);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Audio", "Play", "Audio487924");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
										.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download only: the same item rules, with AUTOPLAY false, and a direct call
					// when the cache service is bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.torvevio.ray.suonolires.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
							{
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio487924");
					break;
				case 16:
					// Pause and stop act only on the row that is this playlist's current track,
					// and only while the service holds this playlist.
					if (playerService != null && playlist != null
							&& playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						playerService.playerType = 0;
						playerService.setAutoPlay(false);
						startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
					}
					break;
				case 17:
					if (playerService != null && playlist != null
							&& playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						playerService.playerType = 0;
						playerService.setAutoPlay(false);
						startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
					}
					break;
				case 18:
					// Sets the cache entry's value for the row's uri to 0, and also seeks the
					// player to 0 when the row is the current track of the playing playlist. The
					// rows are redrawn only when something was changed.
					if (playerService != null && playlist != null)
					{
						boolean listChanged = false;
						if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							playerService.playerType = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemValue(playlist.getItemUri(position), 0);
							}
							listChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemValue(playlist.getItemUri(position), 0);
							listChanged = true;
						}
						if (listChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the row's cached file, directly or through a DELETE intent when the
					// cache service isn't bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.torvevio.ray.suonolires.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
							else
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the view, connects every control to onClick, restores saved dialog and menu state,
	 * then starts getting the playlist. If the manager isn't already loading, an expandable
	 * playlist is requested from it, and any other playlist is built straight from the resource
	 * arrays and shown. If the manager is busy, its broadcast will deliver the playlist. On a
	 * fresh start expandability is computed here, and the spinner shows if the manager is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio487924_activity_title);
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// The stub becomes the music controls layout; because the inflated id is NO_ID, the
			// inflated view keeps the id from its own layout.
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton tempButton = findViewById(R.id.prev);
		if (tempButton != null)
		{
			tempButton.setOnClickListener(this);
		}

		tempButton = findViewById(R.id.next);
		if (tempButton != null)
		{
			tempButton.setOnClickListener(this);
		}

		tempButton = findViewById(R.id.indicator_shuffle);
		if (tempButton != null)
		{
			tempButton.setOnClickListener(this);
		}

		tempButton = findViewById(R.id.indicator_repeat);
		if (tempButton != null)
		{
			tempButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppInfo.resolveAccentColour(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// restoringTrackInfo is also true when a track info lookup was in progress. The
			// restored activity then loads its playlist with a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A saved pendingItem means a lookup was under way; when the managed loading dialog is
			// restored, onPrepareDialog starts the lookup again.
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent starter = getIntent();
		if (starter != null)
		{
			// -1 means no track should start by itself.
			autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
			starter.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio487924_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio487924_track_types, R.array.Audio487924_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Reload at once while track info is shown; otherwise accept a playlist up to one day old.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
				startPlaylistLoad(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously with the same path, load
				// method, modes and id that expandPlaylist uses, and shown right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio487924/playlist_1";
				Playlist.Builder loaded = builder.fromResources(this, R.array.Audio487924_track_files,
						R.array.Audio487924_track_titles, R.array.Audio487924_track_descriptions,
						R.array.Audio487924_track_types);
				loaded.loadMethod = Playlist.LoadMethod.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Both flags get the same value; a restored activity keeps its saved ones.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio487924_track_types,
						R.array.Audio487924_track_files);
			}
			if (Audio487924_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme's text colour; onToolbarSwatchReady may
		// apply another colour later.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog inflates a fresh trackInfoView each time,
	 * which is why the helpers remove it to force a rebuild; closing it with OK or a cancel clears
	 * showingTrackInfo. The loading dialog is an indeterminate spinner, and cancelling it stops
	 * the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Removing the dialog makes the next showDialog create it again;
						// onPrepareDialog runs on every show either way and starts a new lookup.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when refreshNeeded is set; a spinner requested before the
		// menu existed is shown now through refreshPending.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled, and the pending item and playerService are cleared, so code
		// reached later finds nothing to act on.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This entry always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the rebuild so restoreListPosition can
				// return to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio487924");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.Repeat.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.Repeat.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share prefers the service's now-playing text when the service is prepared and
				// the text isn't "no track", adding the uri for streams. Otherwise it uses this
				// playlist's current item, and as a last resort the app's display name.
				String copyText = "";
				if (playerService != null && playerService.isPrepared())
				{
					String text = playerService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					{
						copyText = getString(R.string.listening_to, text);
					}
					AudioItem audioItem = playerService.getCurrentItem();
					if (audioItem != null && audioItem.isStream())
					{
						if (copyText.length() > 0)
						{
							copyText = copyText + " ";
						}
						copyText = copyText + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					copyText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (copyText.length() == 0)
				{
					copyText = getString(R.string.listening_to, AppInfo.getDisplayName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, copyText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.Shuffle.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.Shuffle.SHUFFLE, null);
				break;
			case R.id.stop:
				if (playerService != null)
				{
					Intent stopIntent = new Intent(playerService.getStopAction(), null,
							this, playerService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		// SUPER [FIRST]
		super.onPause();

		// Stores the scroll position so refreshPlaylistView can restore it the next time the list
		// is shown.
		saveListPosition();

		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// In the info dialog, each section (artist, album, year, stream status, description) has a
		// heading, a divider line and a text. All three show when the text is non-empty and are
		// hidden otherwise; an empty title shows track_has_no_title. For the loading dialog, this
		// is where the lookup starts, chosen by the kind of item.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll offset is applied through post so it runs after the dialog
						// has laid out its content, and only when the description section shows.
						final ScrollView trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null)
						{
							trackInfoScrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									trackInfoScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_LOADING)
		{
			// Live streams use Html7Task unless this uri failed last time, in which case the
			// dialog opens at once with empty stream info. Assets use AssetInfoTask on a file
			// descriptor, and everything else uses StreamInfoTask on the uri.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						Html7Task task = new Html7Task(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								// A null result marks the uri, so the next lookup of it is
								// skipped.
								if (info == null)
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						});
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final StreamInfo info)
						{
							// The task references are cleared before posting, so the lookup counts
							// as finished even if the activity is saved before the posted runnable
							// runs.
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_LOADING);
										// An empty title from the file falls back to the playlist
										// title.
										// Without metadata (null) only the playlist fields are shown.
										trackInfoTitle = info != null && info.getTitle().length() > 0 ? info.getTitle() : item.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String relativePath = item.uri;
							String assetRoot = playlist.folder;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri as it is.
							String filePath = assetRoot != null && !"".equals(assetRoot)
									? assetRoot + "/" + relativePath : relativePath;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the lookup is abandoned and the
							// loading dialog is removed on the handler's thread without showing
							// any info.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showingTrackInfo = false;
										removeDialog(DIALOG_LOADING);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				return;
			}
			// With no parked item there is nothing to look up: the dialog is closed again and the
			// error is logged.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						showingTrackInfo = false;
						removeDialog(DIALOG_LOADING);
					}
				});
			}
			Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.Shuffle mode;
		int modeItemId;
		// Ticks the submenu entries for the stored modes each time the menu opens; an unexpected
		// repeat value falls back to the OFF entry.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				mode = getShuffleMode();
				if (mode == Playlist.Shuffle.SEQUENTIAL)
				{
					modeItemId = R.id.shuffle_mode_off;
				}
				else
				{
					modeItemId = R.id.shuffle_mode_on;
				}
				modeItem = modeMenu.findItem(modeItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.Repeat repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					default:
					case OFF:
						modeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
				}
				modeItem = modeMenu.findItem(modeItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Same mapping as in setAudioWithPermission, so code 3 sets TYPE_ALARM. Only the first
		// grant result is checked.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pair is cleared in every case, including denial and unknown codes, so a later answer
		// can't act on a stale row.
		pendingRequest = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for manager-based playlists: a stored status of EXPANDED expands the playlist
		// again, and SAVED reloads it, accepting a file up to one day old. Other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio487924_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saved only while a lookup is under way; its presence makes the restored activity load
		// its playlist with a maximum age of 0.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no offset is stored and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		// SUPER [FIRST]
		super.onStart();

		// Binds the player with a START intent unless it is bound or a bind is in flight, binds
		// the cache service, and registers three local receivers for player, ringtone and playlist
		// broadcasts. Each receiver is created only when its field is null, matching onStop, which
		// unregisters and nulls it. The UI is refreshed with whatever service reference the
		// activity still holds, and onServiceConnected refreshes it again once bound.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.torvevio.ray.suonolires.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvevio.ray.suonolires.broadcast.STATE_CHANGED");
			filter.addAction("com.torvevio.ray.suonolires.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvevio.ray.suonolires.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvevio.ray.suonolires.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvevio.ray.suonolires.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvevio.ray.suonolires.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvevio.ray.suonolires.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Releases what onStart acquired. The binding flags are reset here because unbinding
		// doesn't call onServiceDisconnected. A manager-based playlist is saved unless a save is
		// already running. The cache sync is cancelled and cleared so a new one can start next
		// time, and titleView and seekBar are dropped and looked up again when needed.
		if (playlistExpandable)
		{
			if (!Audio487924_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means no colour, leaving the player area as it is. The text colour
		// always goes to applyThemeColors, where -1 again means use the toolbar theme's colour.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout playerLayout = findViewById(R.id.music_controls);
			if (playerLayout != null)
			{
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//----------------------------------------------------
	//
	//  BroadcastReceiver subclasses
	//
	//----------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither result needs any handling here.
			String action = intent.getAction();
			if ("com.torvevio.ray.suonolires.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.torvevio.ray.suonolires.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED take the shared playlist, put the stored shuffle and repeat
			// modes on it, sync it into the service, redraw and try the cache sync. LOADED also
			// saves the playlist and refreshes the player area. NOT_LOADED starts an expansion
			// from the resource arrays, and ERROR hides the spinner only for ERROR_EXPANDING.
			String action = intent.getAction();
			if ("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: true when the service has no playlist
				// or the same one as this activity, and false when there is no service. When true,
				// the new playlist is also handed straight to the service after syncing.
				boolean isCurrent = true;
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist))
				{
					isCurrent = false;
				}
				// The modes are read before the swap and put back afterwards, so the stored choice
				// overrides whatever the loaded file holds.
				Playlist.Repeat saveRepeatMode = getRepeatMode();
				Playlist.Shuffle saveShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio487924_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isCurrent)
					{
						playerService.setPlaylist(playlist);
						playerService.playerType = 0;
					}
					updatePlaybackUi();
					if (playerService != null && isCurrentPlaylistPlaying()
							&& playerService.getState() == AudioService.State.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist items now have their media metadata filled in.
				boolean isCurrent = true;
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist))
				{
					isCurrent = false;
				}
				Playlist.Repeat saveRepeatMode = getRepeatMode();
				Playlist.Shuffle saveShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio487924_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrent)
					{
						playerService.setPlaylist(playlist);
						playerService.playerType = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist has been saved.
			}
			else if ("com.torvevio.ray.suonolires.Audio487924.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.torvevio.ray.suonolires.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing to do.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// All broadcasts are ignored unless the service holds this activity's playlist.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.torvevio.ray.suonolires.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.torvevio.ray.suonolires.extra.STATE");
				intent.getIntExtra("com.torvevio.ray.suonolires.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE is missing or isn't a State name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				// Preparing shows the service's now-playing text with pause visible and progress
				// at zero. Stopped resets progress and blanks the title unless it reads "no
				// track". Playing runs the full refresh, which restarts the progress updater.
				// Paused starts the blink. The rows are redrawn after any state.
				switch (state)
				{
					case Preparing:
						if (playerService != null)
						{
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torvevio.ray.suonolires.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.torvevio.ray.suonolires.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.torvevio.ray.suonolires.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.torvevio.ray.suonolires.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". Non-empty text that arrives while the service is
				// stopped blanks the title instead, unless it already reads "no track".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (playerService != null)
					{
						if (playerService.getState() == AudioService.State.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.torvevio.ray.suonolires.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do; the other broadcasts update the UI.
			}
			else if ("com.torvevio.ray.suonolires.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title until the next update overwrites it.
				String errorMessage = intent.getStringExtra("com.torvevio.ray.suonolires.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the task reads and writes the activity's playlist
		 * and services through it from the background thread.
		 */
		Audio487924 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The policy switches are read once per run. With caching off, every cached flag
				// is cleared and every downloaded item goes back to NONE.
				boolean cacheAllowed = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isPreDownloadEnabled();
				if (activity.playerService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// Against another playlist the comparison is made with AudioItem.none(), and
					// the player-state branch below is skipped because isCurrentPlaylist is false.
					AudioItem currentItem = (isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.none());
					int count = activity.playlist.size();
					// isCancelled is checked at each step, so onStop's cancel ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// Cached items whose file is no longer kept lose their cached flag.
									if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									// Downloaded files still in the cache folder become cached;
									// missing ones go back to "not downloaded".
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								// Queued items start downloading only when pre-download is on, and
								// only for remote, non-live items.
								if (downloadAllowed && state == CacheItem.State.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									// Marked as playing, but it isn't the item being played.
									activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem)
							{
								// The item being played gets a state matching the player.
								CacheItem.State state;
								if (activity.playerService.isPlaying())
								{
									if (activity.playerService.isStreaming())
									{
										state = CacheItem.State.STREAMING;
									}
									else
									{
										state = CacheItem.State.PLAYING;
									}
								}
								else
								{
									if (!activity.playerService.isPaused())
									{
										// Neither playing nor paused: the entry is left as it is.
										continue;
									}
									state = CacheItem.State.PAUSED;
								}
								activity.cacheService.setItemState(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the cached and downloaded flags are brought in
					// line; play states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
									{
										continue;
									}
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.State.NONE);
									}
								}
								// Reached only for entries whose flag or state was changed above.
								changed = true;
							}
						}
					}
				}
			}
			return (changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The rows are redrawn only for a run that finished without being cancelled and
			// changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
