/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a path by intent action:
 * load reads a PlaylistStore and checks its age, expand builds a new playlist from resource string
 * arrays seeded with the shared playlist's fields, and save writes the shared playlist out. The
 * static sharedPlaylist carries the current playlist between requests and service instances. Every
 * status change goes through setStatus, which also writes it to shared preferences so other
 * components can query it with readStatus. Cancel requests arrive in onStartCommand on the main
 * thread and set the volatile fields that the worker checks.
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

public class Audio487924_PlaylistManager extends IntentService
{
   /**
    * Set in onCreate, so every broadcast helper depends on the service having been created first.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Written by onStartCommand on the main thread and read by the worker in onHandleIntent;
    * nothing in this class resets it, so once set it applies to later intents handled by this
    * instance.
    */
   private volatile boolean cancelled;

   /**
    * Replaced on each expand and kept in a field so onStartCommand and onDestroy can cancel an
    * expansion that is running.
    */
   private volatile Playlist.PlaylistExpander expander;

   // Last loaded or expanded playlist, kept across service instances.
   //
   private static Playlist sharedPlaylist;

   /**
    * Replaced by each load and save, so a cancel reaches whichever store is currently in use.
    */
   private volatile Playlist.PlaylistStore store;

   /**
    * In-memory copy of the last value passed to setStatus; broadcastError and
    * broadcastPlaylistNotLoaded send its name as EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private static final String ACTION_CANCEL
      = getActionPrefix() + "action.CANCEL";

   private static final String ACTION_EXPAND
      = getActionPrefix() + "action.EXPAND";

   private static final String ACTION_LOAD
      = getActionPrefix() + "action.LOAD";

   private static final String ACTION_SAVE
      = getActionPrefix() + "action.SAVE";

   /**
    * Package-visible so receivers in this package can filter on the same action strings.
    */
   static final String
      BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

   static final String
      BROADCAST_PLAYLIST_EXPANDED
         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

   static final String
      BROADCAST_PLAYLIST_LOADED
         = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

   static final String
      BROADCAST_PLAYLIST_NOT_LOADED
         = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

   static final String
      BROADCAST_PLAYLIST_SAVED
         = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

   private static final String EXTRA_DESCRIPTIONS_RES_ID
      = getExtraPrefix() + "DESCRIPTIONS_RES_ID";

   private static final String EXTRA_FILENAME
      = getExtraPrefix() + "FILENAME";

   private static final String EXTRA_FILES_RES_ID
      = getExtraPrefix() + "FILES_RES_ID";

   private static final String EXTRA_TRACK_TYPES_RES_ID
      = getExtraPrefix() + "TRACK_TYPES_RES_ID";

   private static final String EXTRA_MAX_AGE_MILLISECS
      = getExtraPrefix() + "MAX_AGE_MILLISECS";

   static final String EXTRA_PLAYLIST_ID
      = getExtraPrefix() + "PLAYLIST_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING
      = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

   /**
    * Carries a PlaylistStatus constant name, which a receiver can turn back into the enum with
    * valueOf.
    */
   static final String EXTRA_STATUS
      = getExtraPrefix() + "STATUS";

   private static final String EXTRA_TITLES_RES_ID
      = getExtraPrefix() + "TITLES_RES_ID";

   /**
    * Key under which setStatus persists the status; readStatus reads the same key.
    */
   private static final String PREF_STATUS = "STATUS";

   public Audio487924_PlaylistManager ()
   {
      // IntentService uses this name for its worker thread.
      super(Audio487924_PlaylistManager.class.getSimpleName());
   }

   /**
    * A max age of 0 turns off the staleness check, because loadPlaylist tests the age only when
    * maxAgeMillis is above zero; an intent without this extra gets the one-day default instead.
    */
   static Intent createLoadIntent (Context context, String filePath)
   {
      final Intent intent = new Intent(ACTION_LOAD, null,
         context, Audio487924_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filePath);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

      return intent;
   }

   /**
    * Returns null on a stale, failed, cancelled or missing file and records the reason with
    * setStatus. For example, with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago, the
    * status becomes STALE and the result is null. A negative age, meaning a saved time in the
    * future, is also treated as stale.
    */
   private Playlist loadPlaylist (String path, long maxAgeMillis)
   {
      PlaylistStatus status;
      Playlist playlist = null;

      store = new Playlist.PlaylistStore();

      if (store != null) {
         try {
            // The time is read before loading, so the time the load takes is not added to the
            // file's age.
            long nowMillis = System.currentTimeMillis();

            store.load(this, path);

            // A cancelled store meets neither branch, so the status stays LOADING and null is
            // returned; onHandleIntent then sees store.isCancelled and reports CANCELLED_LOADING.
            if (!store.isCancelled() && !store.hasFailed()) {
               long ageMillis = nowMillis - store.savedTimeMillis;

               if (maxAgeMillis > 0 &&
                   (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = store.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);

               AudioService.onPlaylistLoaded(playlist);
            }
            else if (store.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         }
         catch (FileNotFoundException ex) {
            // The local is assigned in both catch blocks, which lets setStatus(status) compile; it
            // is reached only after an exception.
            status = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException ex) {
            status = PlaylistStatus.ERROR_LOADING;
            ex.printStackTrace();
         }

         setStatus(status);
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. Values are written with name() by
    * saveStatus, so valueOf maps them back to the same constant.
    */
   static PlaylistStatus readStatus (ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences file is named after the action prefix with its trailing dot removed;
      // saveStatus must use the same name.
      final SharedPreferences prefs
         = cw.getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""),
            Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(PREF_STATUS)) {
         status = PlaylistStatus.valueOf(
            prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Also serves, without its final dot, as the shared preferences file name.
    */
   public static String getActionPrefix ()
   {
      return "com.torvevio.ray.suonolires.Audio487924.PlaylistManager.";
   }

   private static String getExtraPrefix ()
   {
      return "com.torvevio.ray.suonolires.PlaylistManager.extra.";
   }

   /**
    * Sets the playlist that later expand and save requests act on.
    */
   static void setSharedPlaylist (Playlist playlist)
   {
      sharedPlaylist = playlist;
   }

   /**
    * A null or empty path, or an IOException, ends in ERROR_SAVING with an error broadcast
    * carrying the path. Success sets SAVED and broadcasts the path. The early return for a null
    * store skips both outcomes.
    */
   private void savePlaylist (Playlist playlist, String path)
   {
      if (playlist != null && path != null && !"".equals(path)) {
         setStatus(PlaylistStatus.SAVING);
         store = new Playlist.PlaylistStore(playlist);

         if (store == null) {
            return;
         }
         else {
            try {
               store.save(this, path);
               setStatus(PlaylistStatus.SAVED);

               broadcastPlaylistSaved(path);
               return;

            }
            catch (IOException ex) {
               ex.printStackTrace();
            }
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
   }

   /**
    * The field is updated before the preferences write, so the broadcast helpers and readStatus
    * callers see the same value.
    */
   private void setStatus (PlaylistStatus status)
   {
      this.status = status;
      saveStatus(PREF_STATUS, status);
   }

   private void broadcastPlaylistSaved (String path)
   {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, path);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, which is acceptable here because callers run on the worker
    * thread; its boolean result is not checked.
    */
   private void saveStatus (String key, PlaylistStatus status)
   {
      final SharedPreferences prefs = getSharedPreferences(
         getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);

      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The status extra comes from the field, so callers must call setStatus before this; the path
    * and ID extras are added only when they are non-null.
    */
   private void broadcastError (String path, String playlistID)
   {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());

      if (path != null) {
         intent.putExtra(EXTRA_FILENAME, path);
      }

      if (playlistID != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }

      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getSharedPlaylist ()
   {
      return sharedPlaylist;
   }

   static boolean isExpanding (ContextWrapper cw)
   {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving.
    */
   static boolean isLoading (ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);

      return (status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving (ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);

      return (status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate ()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy ()
   {
      // While a save is in progress the store is left to finish writing; otherwise an active read
      // or write is marked cancelled, and a running expansion is cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
         if (store != null && (store.isReading() || store.isWriting())) {
            store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
         }
      }

      if (expander != null && (expander.isStarted() || expander.isExpanding())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent (Intent intent)
   {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // Persisted before reading so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String path = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is one day: 24*60*60*1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(
               EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

            if (path != null && !"".equals(path)) {
               Playlist pls = loadPlaylist(path, maxAgeMillis);

               // A cancel takes precedence over any playlist the load may have produced.
               if (cancelled || (store != null && store.isCancelled())
                     || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(path, null);
                  return;
               }

               if (pls != null) {
                  sharedPlaylist = pls;
                  broadcastPlaylistLoaded(path, pls.id);
                  return;
               }
               else {
                  // The receiver learns why from EXTRA_STATUS, for example STALE, NOT_FOUND or
                  // ERROR_LOADING, as left by loadPlaylist.
                  broadcastPlaylistNotLoaded(path);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(path, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is copied to a local so the whole expansion works on a single
            // playlist.
            final Playlist pls = sharedPlaylist;
            Playlist expandedPls = null;

            if (pls != null) {
               final String oldPlaylistID = pls.id;
               final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResID = intent
                  .getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResID = intent
                  .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResID = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
               final String path = intent.getStringExtra(EXTRA_FILENAME);
               // A missing path still passes the empty-string test; savePlaylist then reports
               // ERROR_SAVING for it.
               final boolean saveAfterExpanding
                  = !"".equals(path) && intent.getBooleanExtra(
                     EXTRA_SAVE_AFTER_EXPANDING, false);

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, pls.id);
                  expandedPls = null;
               }
               else {
                  if (pls != null) {
                     final Resources resources = getResources();

                     if (resources != null) {
                        expander = new Playlist.PlaylistExpander(pls.id, pls.name);

                        if (expander != null) {
                           final String[] files
                                 = resources.getStringArray(filesResID);
                           final String[] titles
                                 = resources.getStringArray(titlesResID);
                           final String[] descriptions
                                 = resources.getStringArray(descriptionsResID);
                           final String[] trackTypes
                                 = resources.getStringArray(trackTypesResID);

                           // These fields are copied so the expanded playlist keeps the source
                           // playlist's location and metadata.
                           expander.folder = pls.folder;
                           expander.baseUri = pls.baseUri;
                           expander.album = pls.album;
                           expander.artist = pls.artist;
                           expander.defaultTrackType = pls.defaultTrackType;

                           expandedPls = expander.addTracks(
                              files,
                              titles,
                              descriptions,
                              trackTypes).build();
                        }
                     }
                  }
               }

               // A cancel made through the expander during addTracks or build takes precedence
               // over any result.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylistID);
               }
               else {
                  if (expandedPls != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told about the new playlist before sharedPlaylist is
                     // replaced and the broadcast goes out.
                     AudioService.onPlaylistExpanded(expandedPls);

                     if (expandedPls != null) {
                        sharedPlaylist = expandedPls;
                        broadcastPlaylistExpanded(expandedPls.id);
                     }

                     // The status then moves from EXPANDED to SAVING and ends as SAVED or
                     // ERROR_SAVING.
                     if (saveAfterExpanding) {
                        savePlaylist(expandedPls, path);
                     }
                  }
                  else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, oldPlaylistID);
                  }
               }
            }
            else {
               // With no shared playlist there is neither a path nor an ID to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(intent.getAction())) {
            // savePlaylist sets SAVING again, and reports ERROR_SAVING itself if the playlist or
            // path is missing.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(sharedPlaylist,
               intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing to do here; cancellation is handled in onStartCommand.
         }
      }
   }

   private void broadcastPlaylistLoaded (String filePath, String playlistID)
   {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filePath);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded (String playlistID)
   {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistNotLoaded (String filePath)
   {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filePath);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel can reach a load or
    * expansion that is blocking the worker. stopSelf leads to onDestroy, which cancels the store
    * and expander again.
    */
   @Override
   public int onStartCommand (Intent intent, int flags, int startID)
   {
      if (intent != null) {
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
               store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            stopSelf();
         }
      }

      // The superclass queues the intent for onHandleIntent; a CANCEL intent is queued too but
      // does nothing there.
      return super.onStartCommand(intent, flags, startID);
   }
}
