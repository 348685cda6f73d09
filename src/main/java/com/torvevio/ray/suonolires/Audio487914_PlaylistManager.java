/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers. A loaded or expanded playlist goes into a static field shared by
 * the process; EXPAND reads it as its source and SAVE writes it out, so a LOAD (or
 * setCurrentPlaylist) has to come first. CANCEL is caught in onStartCommand on the main thread and
 * flags the store and expander the worker thread is using.
 */
package com.torvevio.ray.suonolires;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487914_PlaylistManager extends IntentService {

	static final String MY_PACKAGE_NAME = "com.torvevio.ray.suonolires";
	static final String SUBDIR = "Audio487914.PlaylistManager";

	/**
	 * All action strings share the prefix returned by actionPrefix(), so a receiver can match any
	 * of them by that prefix.
	 */
	static final String ACTION_LOAD = MY_PACKAGE_NAME + "." + SUBDIR + ".action.LOAD";
	static final String ACTION_EXPAND = MY_PACKAGE_NAME + "." + SUBDIR + ".action.EXPAND";
	static final String ACTION_SAVE = MY_PACKAGE_NAME + "." + SUBDIR + ".action.SAVE";
	static final String ACTION_CANCEL = MY_PACKAGE_NAME + "." + SUBDIR + ".action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = MY_PACKAGE_NAME + "." + SUBDIR + ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = MY_PACKAGE_NAME + "." + SUBDIR + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = MY_PACKAGE_NAME + "." + SUBDIR + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = MY_PACKAGE_NAME + "." + SUBDIR + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = MY_PACKAGE_NAME + "." + SUBDIR + ".broadcast.ERROR";

	/**
	 * Extra keys use a different prefix than the actions, so actionPrefix() does not cover them.
	 */
	static final String EXTRA_FILENAME = MY_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = MY_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = MY_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = MY_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted. An intent with no max-age extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadPlaylistIntent = new Intent(Audio487914_PlaylistManager.ACTION_LOAD, null, context, Audio487914_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only CANCEL sets this flag and nothing clears it, so it affects every intent this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field is static, so the playlist outlives any single service instance for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public static String actionPrefix() {
		return MY_PACKAGE_NAME + "." + SUBDIR + ".";
	}
	
	/**
	 * Reads the value saveStatus last committed under "STATUS" in the same preferences file.
	 * Returns UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(MY_PACKAGE_NAME + "." + SUBDIR,
			Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING is included because an expansion can be followed by a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio487914_PlaylistManager() {
		super("Audio487914_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so pollers see progress
				// at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, or one day. This value fits in an
				// int before it is widened to long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// If the filename is null, the error broadcast carries no filename extra.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename,null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// This check runs after loadPlaylist has finished. Even if loadPlaylist already
				// recorded FRESH and notified AudioService, the status is overwritten with
				// CANCELLED_LOADING and no LOADED broadcast is sent. An expander left over from an
				// earlier EXPAND also counts if it was cancelled.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// This case is reported as NOT_LOADED, not ERROR. The status is whatever
				// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
				// store was cancelled.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				// broadcastPlaylistLoaded also makes this the current playlist.
				broadcastPlaylistLoaded(playlist, playlistFilename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					// The id is captured first so that every error broadcast for this expansion
					// carries it.
					final String currentPlaylistId = sourcePlaylist.id;
					
					// All four array ids must be supplied, because 0 is not a valid resource id
					// for getStringArray.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing (null) filename still passes this test. With the flag true,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If CANCEL has already arrived, the expansion is skipped and
					// CANCELLED_EXPANDING is broadcast. When the expander field is null or not
					// cancelled, control then reaches the null check below, which also reports
					// ERROR_EXPANDING.
					final Playlist expandedPlaylist = cancelled ? 
							onExpansionDone(PlaylistStatus.CANCELLED_EXPANDING, currentPlaylistId): 
								sourcePlaylist == null ? null : 
								onExpandPlaylist(sourcePlaylist, getResources(), filesArrayResId, titlesArrayResId, descriptionsArrayResId, 
										trackTypesArrayResId);
					
					// This catches a cancel that arrived while addTracks or build was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						onExpansionDone(PlaylistStatus.CANCELLED_EXPANDING, currentPlaylistId);
						return;
					}
					
					// Order on success: status EXPANDED, AudioService notified, then the
					// broadcast, which also replaces the current playlist. After that comes the
					// optional save, which moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savedFilename);
						}
					}
					else {
						onExpansionDone(PlaylistStatus.ERROR_EXPANDING, currentPlaylistId);
					}
				}
				else { 
					onExpansionDone(PlaylistStatus.ERROR_EXPANDING, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
			
		}
	}

	// CANCEL is handled here so it takes effect before queued intents are processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent. A CANCEL intent is still
		// passed to super, so it also reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// finish all work as soon as possible
				cancelled = true;
				if (playlistStore != null) {
					// The store is cancelled by setting its mode field, which the worker thread's
					// read or write can observe.
					playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// After stopSelf, onDestroy cancels whatever store or expander work is still
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Stop unfinished work, except a save in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null on cancel (status unchanged), on a stale file, a missing file, a file that holds
	 * no playlist or an I/O error. It records FRESH and notifies AudioService only on success.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		// Each load replaces the store field, so CANCEL and onDestroy reach only the most recent
		// store.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, playlistFilename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) { 
					// task was cancelled or the file held no playlist, so quit
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long ageMillisecs = now - playlistStore.savedTimeMillis;
				// Example: with a max age of 86,400,000 and a playlist saved 90,000,000 ms ago,
				// the age exceeds the limit, giving STALE and a null result. A negative age (saved
				// time in the future) is also stale. A max age of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					// Saved playlist is too old, therefore stale
					errorStatus = PlaylistStatus.STALE;
				}
				else {
					Playlist playlist = playlistStore.toPlaylist(this); 
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before returning. The current playlist is set later, by
					// broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				errorStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			// Only STALE or a caught exception reaches this point with a status other than
			// UNKNOWN.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return null;
	}
	
	private Playlist onExpandPlaylist(Playlist sourcePlaylist, Resources resources, int filesArrayResId, int titlesArrayResId, 
			int descriptionsArrayResId, int trackTypesArrayResId) {
		Playlist result = null;
		if (sourcePlaylist != null && resources != null) {
			// The expander takes the asset folder, base URI, album, artist and default track type
			// from the source, so added tracks share them.
			playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			if (playlistExpander != null) {
				String[] files = resources.getStringArray(filesArrayResId);
				String[] titles = resources.getStringArray(titlesArrayResId);
				String[] descriptions = resources.getStringArray(descriptionsArrayResId);
				String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
				playlistExpander.folder = sourcePlaylist.folder;
				playlistExpander.baseUri = sourcePlaylist.baseUri;
				playlistExpander.album = sourcePlaylist.album;
				playlistExpander.artist = sourcePlaylist.artist;
				playlistExpander.defaultTrackType = sourcePlaylist.defaultTrackType;
				// build returns the source tracks plus the added ones. Its result is null-checked
				// by the caller.
				result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}
	
	/**
	 * Any failure here (null playlist, null or empty name, or an IOException) ends in ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String savedFilename) {
		if (playlist != null && savedFilename != null && !"".equals(savedFilename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces any loading store. onDestroy spares it while the status is
			// SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this,savedFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savedFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedFilename, null);
	}
	
	/**
	 * Returns null so it can sit inside the conditional expression in onHandleIntent. The
	 * broadcast carries no filename.
	 */
	private Playlist onExpansionDone(PlaylistStatus status, String playlistId) {
		setStatus(status);
		broadcastError(null, playlistId);
		return null; 
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the new value immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(MY_PACKAGE_NAME + "." + SUBDIR,
			Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist get this playlist.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus before this. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
