/*
 * Runs as an Android service that holds the audio cache map for one selected cache file and drives
 * the worker services around it: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that
 * finished for a cache file other than the selected one. Requests arrive as start intents or
 * through the bound AudioCacheManager methods, and results come back as local broadcasts, which
 * the four inner receivers turn into map state changes and into the service's own
 * AudioCache.broadcast events. The selected map sits in cache, while maps are also kept by
 * filename in a static table reached through putCache and getCache. download raises a foreground
 * notification and activeDownloadCount, each result for a pending uri lowers the count, and at
 * zero the service saves if lastChangeTime is past lastSaveTime and leaves the foreground.
 * savingFile, loadingFile and pendingFile track the save and the load in flight.
 */
package com.torvevio.ray.suonolires;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements a caching mechanism for the audio service.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Name of the cache file whose map is in cache; empty means no file has been chosen yet, which
     * setCurrentFile treats as a first selection and merges rather than saves. Its value also goes
     * into download and cancel intents as AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell
     * whether an event belongs to the selected file.
     */
    private String currentFile = "";

    /**
     * Turns map delete results into broadcasts: success sends DELETED with the key and path,
     * failure sends ERROR with a localized message naming the path. It is attached to every map
     * this service creates or adopts, in switchCurrentFile and in the merge-and-delete path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Called by the map with the entry key, the file path and whether the delete worked.
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set here. The map gets no
     * stateListener at this point; onCreate attaches it, so state changes made before onCreate are
     * neither broadcast nor stamped into lastChangeTime.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Every state change on the attached map stamps lastChangeTime, which hasChangedSinceSave
     * compares with lastSaveTime, then sends STATUS_CHANGE and forwards the change to listener
     * when one is set.
     */
    private AudioCacheManager.StateListener serviceStateListener = new AudioCacheManager.StateListener() {
        @Override
        public void onStateChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChanged(key, state);
            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Sends the state as its enum name string under STATUS and the key under FILE, so a listener
     * gets text rather than the enum value.
     */
    private void broadcastStateChanged(String key, CacheItem.State state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Millisecond time of the last state change, merge or load; a save is due while this is later
     * than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Both this and lastChangeTime start at 0, so a fresh service reports no change until the map
     * reports one.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save intent goes out. Example: a change at 1000, a save starting at 1200,
     * another change at 1300 and SAVED arriving at 1500 leave lastSaveTime at 1200, below 1300, so
     * the later change still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * Handles the saver's results for the file named in savingFile; events for any other filename
     * are ignored. Each final result clears savingFile, which lets startSaving accept that
     * filename again, and then starts the load held in pendingFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, to the time it started, so a
                    // change made while it ran still counts. After a cancel or an error,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A load queued in pendingFile starts only once the save for savingFile is
                    // over; startLoading also clears pendingFile when the names match, and the
                    // assignment below clears it for any other name.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The ERROR broadcast carries an empty FILE extra, not the name of the file
                    // that failed to save.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the cache updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
         * downloads that finished for a cache file other than the selected one; KEY holds the uri
         * and PATH the local file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.torvevio.ray.suonolires.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", false);
                    // An autoplay PendingIntent that has been cancelled is skipped without any
                    // report.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only uris in pendingDownloads count against activeDownloadCount; a uri this
                    // service did not start still gets a DOWNLOADED broadcast but leaves the
                    // counter alone.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties; isPending treats null as
                                // empty and addPendingDownload creates it again.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloadCount--;
                        // Clamping at 0 keeps extra result events from pushing the counter
                        // negative. At zero, unsaved changes are written first, then
                        // stopForeground(true) takes the service out of the foreground and removes
                        // its notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.KEY");
                // Cancelled or failed updates send no broadcast of their own; they only release
                // the pending entry and the counter, the same way a saved update does.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A normal load of currentFile switches to the loaded map and
     * merges in the entries held so far; a merge-and-delete load, started by mergeAndDeleteFile,
     * folds another file's map into the current entries and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.MERGE_AND_DELETE", false);
                    // If no map is registered under filename, or it names the current file,
                    // nothing is merged and no LOADED goes out.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // Looks up the map registered under filename in the static table.
                            AudioCacheMap cacheToMerge = getCache(filename);
                            if (cacheToMerge != null) {
                                // The loaded map may have been built outside this service, so both
                                // listeners are attached before it becomes current.
                                cacheToMerge.deleteListener = mapListener;
                                cacheToMerge.stateListener = serviceStateListener;
                                if (cacheToMerge != cache && cache != null) {
                                    // The current entries are merged into the loaded map, which
                                    // then replaces cache; merging a map into itself is skipped.
                                    cacheToMerge.mergeFrom(cache);
                                }
                                cache = cacheToMerge;
                                // The adopted map now stands for currentFile in the static table,
                                // in place of the map that was current before.
                                putCache(currentFile, cache);
                                // Delete the merged cache file
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The result of this delete is not used; the merge counts as
                                    // done whether or not the file goes away.
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    deleteTask.execute(path);
                                }
                                merged = true;
                                // Marking the file as not found in SharedPreferences makes later
                                // mergeAndDeleteFile calls skip it, including after a restart, and
                                // removing it from the table drops its map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map, and LOADED carries the merged file's name, not
                            // currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is acted on only while its file is still currentFile; a
                        // load for a file the service has switched away from is ignored.
                        if (filename.equals(currentFile)) {
                            // The map now registered under filename takes in the entries the
                            // service already held. If none were registered, switchCurrentFile
                            // calls startLoading(filename), which returns at once because
                            // loadingFile still equals filename until the line below clears it.
                            switchCurrentFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                // Cancellation is matched against loadingFile, so only the load this service is
                // waiting on is reported.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is only marked, so mergeAndDeleteFile
                // won't try it again; for a normal load it is reported as an error if it is the
                // load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are dropped without a broadcast; only a failed
                // normal load of loadingFile is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts for this service when its
     * AUDIO_CACHE_FILENAME is currentFile or its uri is already a key of the current map; a
     * finished download for another file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same cache file was selected, as
            // download() puts currentFile into the request.
            boolean selectedFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.torvevio.ray.suonolires.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (selectedFile || cache.containsKey(uri)) {
                        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.TO_PATH");
                        // The uri is added to pendingDownloads, where a second add keeps one copy,
                        // but activeDownloadCount is left alone; only download() raises the
                        // counter.
                        cache.setState(uri, CacheItem.State.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, filename);
                    }
                }
            }
            if ("com.torvevio.ray.suonolires.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (selectedFile || cache.containsKey(uri)) {
                        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.TO_PATH");
                        // The flag is set on completion and cleared again by deleteCachedFile.
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore errors
                                }
                            }
                        }
                        // Checked before the uri leaves pendingDownloads below, since after the
                        // removal isPending would return false.
                        boolean belongs = selectedFile || isPending(uri);
                        // The uri is taken out of the pending set whether or not this download
                        // belongs here.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filename);
                        if (belongs) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for any cache file other than the selected one, or with no file
                    // named, go to AudioCacheUpdater with SET_DOWNLOADED. This runs even when the
                    // uri is also a key of the current map, so both updates can happen for one
                    // event.
                    if (!selectedFile) {
                        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.TO_PATH");
                        // All three of cache filename, uri and local path must be non-empty, or
                        // nothing is sent.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && uri != null && !uri.isEmpty() && filename != null && !filename.isEmpty()) {
                            Intent updaterIntent = new Intent("com.torvevio.ray.suonolires.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader's broadcast, such as AUTOPLAY, is
                                // copied first; the filename, KEY and PATH are then set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.torvevio.ray.suonolires.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.torvevio.ray.suonolires.extra.KEY", uri);
                            updaterIntent.putExtra("com.torvevio.ray.suonolires.extra.PATH", filename);
                            // On Android 8 and later a service started this way has to call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.torvevio.ray.suonolires.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (selectedFile || cache.containsKey(uri)) {
                        // Progress counts default to 0 when the extras are missing.
                        long bytes = intent.getLongExtra("com.torvevio.ray.suonolires.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.torvevio.ray.suonolires.extra.TOTAL_BYTES", 0L);
                        String fullPath = intent.getStringExtra("com.torvevio.ray.suonolires.extra.TO_PATH");
                        if (fullPath == null) {
                            fullPath = "";
                        }
                        // Show only the file name after the last path separator
                        int pathsep = fullPath.lastIndexOf('/');
                        if (pathsep < 0) {
                            pathsep = fullPath.lastIndexOf('\\');
                        }
                        String fileName = fullPath;
                        if (pathsep >= 0) {
                            fileName = fullPath.substring(pathsep + 1);
                        }
                        // The shared builder is reused, so the content text set here stays until
                        // the next update; download() resets it to an empty string. Both byte
                        // counts are cast to int for setProgress, so they are exact only below
                        // 2^31 bytes.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress((int) total, (int) bytes, false).build();
                        // Uses the same id as the foreground notification, so the progress
                        // replaces that notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.torvevio.ray.suonolires.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (selectedFile || cache.containsKey(uri)) {
                        // Unlike DOWNLOADED, a cancel releases the pending entry only when the uri
                        // belongs here, which is checked first.
                        cache.setState(uri, CacheItem.State.CANCELLED);
                        boolean belongs = selectedFile || isPending(uri);
                        if (belongs) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.torvevio.ray.suonolires.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (selectedFile || cache.containsKey(uri)) {
                        cache.setState(uri, CacheItem.State.ERROR);
                        // A message from the downloader goes out through broadcastError(String),
                        // which puts it under the FILE extra rather than ERROR_MESSAGE.
                        String extendedErrorMessage = intent.getStringExtra("com.torvevio.ray.suonolires.extra.ERROR_MESSAGE");
                        if (extendedErrorMessage != null && extendedErrorMessage.length() > 0) {
                            broadcastError(extendedErrorMessage);
                        } else {
                            broadcastError();
                        }
                        // Only downloads that belong here release the pending entry and lower the
                        // counter; others only get the ERROR state and broadcast.
                        boolean belongs = selectedFile || isPending(uri);
                        if (belongs) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates: in the field initializer,
     * onCreate and switchCurrentFile.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each receiver is null while unregistered; onCreate creates and registers each one once, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Channel id shared by the channel made in onCreate and the notification builder.
     */
    public final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so changes made to it, such as content text, carry over
     * to later notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Uris this service is waiting on; null stands for empty. LocalBroadcastManager delivers to
     * receivers on the main thread, where the service lifecycle calls also run.
     */
    private Set<String> pendingDownloads;

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false); // Hide the timestamp
        }
        return notificationBuilder;
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
     * process get it. The intent carries CATEGORY_DEFAULT, and a listener's IntentFilter has to
     * list that category to match, as the filters in onCreate do.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a normal load of currentFile and for a finished merge-and-delete, with the loaded
     * file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String uri, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both by the downloader receiver and by the updater receiver, with the uri under
     * FROM_URI and the local path under TO_PATH.
     */
    final void broadcastDownloaded(String uri, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners that download() found a ready entry whose file exists, so no download was
     * started.
     */
    private void broadcastAlreadyInCache(String uri, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action as the other two helpers but with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the download broadcasts, filled with the entry
     * key and the deleted path.
     */
    final void broadcastDeleted(String uri, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The only error helper that fills ERROR_MESSAGE; used for failed deletes, with a localized
     * message naming the path.
     */
    final void broadcastErrorMessage(String file, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false for a null uri and while the set is null, so callers need no null checks of
     * their own.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Creates the set on first use; adding a uri that is already there leaves one copy.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Static, so the table outlives a single service instance and onDestroy within the process. It
     * is created on the first putCache; ConcurrentHashMap accepts no null keys or values, which
     * putCache keeps out by ignoring empty names and removing on a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores the audio cache map for the given filename, or removes it when the map is null.
     * @param filename The cache filename.
     * @param cache The audio cache map to store, or null to remove the stored one.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Gets the audio cache map for the specified filename.
     * @param filename The filename from which to load the audio cache map.
     * @return The audio cache map added with {@see putCache}, if found. null otherwise.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return caches != null ? caches.get(filename) : null;
        }
        return null;
    }

    /**
     * Stores the mark in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename. apply writes to disk in the background but updates the in-memory preferences at
     * once, so isMarkedNotFound sees the mark right away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty filename and for files never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    @Override
    public void onCreate() {
        // broadcastManager is set first because registering the receivers below, and every
        // broadcast helper, go through it.
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 on; low importance, no lights, no vibration,
        // no badge and secret lock-screen visibility keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one before the state
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        cache.stateListener = serviceStateListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.ray.suonolires.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with empty names means the equality checks in startSaving and
                // startLoading let the first request through.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder holding this service as its AudioCacheManager.
        return new ServiceBinder<AudioCacheManager>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so no result event changes the map
        // during teardown; the SAVED event of this last save will not be handled.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared here, before saveIfChanged below, so a save still in flight
            // for the current file does not block the final one.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching both listeners stops the map from calling back into this service; the map
        // itself can stay registered in the static table.
        if (cache != null) {
            cache.stateListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the item accessors return their defaults and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Incremented by every download() call that starts a download, and decremented by
     * completion events of downloads that belong here. The foreground notification stays up until
     * it reaches 0.
     */
    private int activeDownloadCount;

    /**
     * The counter goes up before startForeground; calling it again with the same id updates the
     * one notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the platform does not restart the service after killing it unless
        // start intents are still waiting.
        int ret = START_NOT_STICKY;
        String action = intent.getAction();
        // START only makes sure the service is running; onCreate has already set everything up.
        if (action.equals("com.torvevio.ray.suonolires.AudioCache.action.START")) {
            // Nothing else to do
        } else if (action.equals("com.torvevio.ray.suonolires.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torvevio.ray.suonolires.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
            deleteCachedFile(uri);
        } else if (action.equals("com.torvevio.ray.suonolires.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(file);
            }
        } else if (action.equals("com.torvevio.ray.suonolires.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFile when no name is given; startLoading then skips a file that
            // is already loading.
            String file = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoading(file);
        } else if (action.equals("com.torvevio.ray.suonolires.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        return ret;
    }

    /**
     * Name of the file being loaded for a normal load; merge-and-delete loads do not set it, so
     * one of each can run together.
     */
    private String loadingFile;
    /**
     * A load that waits for the running save; the saver receiver starts it once that save is over.
     */
    private String pendingFile = "";
    /**
     * Name of the file being saved; cleared by any final result from the saver and by onDestroy.
     */
    private String savingFile;

    /**
     * Starts loading the cache contents for the given file.
     * @param file The cache filename to load.
     */
    final void startLoading(String file) {
        // A second request for the file that is already loading is dropped rather than restarted.
        // loadingFile is set before the loader starts, so its result can be matched.
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", file);
            loadingFile = file;
            startService(loadIntent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Sets the value of the cache entry matching the given key.
     * @param key The cache entry key.
     * @param value The cache entry value.
     */
    @Override
    public final void setItemValue(String key, int value) {
        // Without a map, as after onDestroy, the value is dropped; the same holds for the other
        // item setters.
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    /**
     * Sets the state and value of the cache entry matching the given key.
     * @param key The cache entry key.
     * @param value The cache entry value.
     * @param state The cache entry state.
     */
    public final void setItemStateWithValue(String key, int value, CacheItem.State state) {
        if (cache != null) {
            cache.setStateWithValue(key, value, state);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    private void saveFile(String file) {
        // Always saves the current map, whatever name is given.
        startSaving(file, cache);
    }

    /**
     * Queues the download of the given uri into the current cache, unless it is
     * already downloading or, when not overwriting, already cached.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already pending returns true at once, without a new notification or a second
        // count.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // When not overwriting, a ready entry whose file is still on disk is reported as
            // already cached; if the file is gone, the code goes on to download it again.
            if (!overwrite && cache.isReady(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When the network policy refuses, nothing changes and the method returns false; it
            // also returns false for an empty uri or a missing map.
            if (NetworkPolicy.isAllowed()) {
                // The foreground notification and the counter go up only for a download that
                // starts, since only its result brings them down again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Setting QUEUED goes through serviceStateListener, which stamps the change time
                // and sends STATUS_CHANGE.
                cache.setState(uri, CacheItem.State.QUEUED);
                // The cache directory is created before a path in it is chosen and stored on the
                // entry.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.createPath(uri);
                cache.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", cache.getPath(uri));
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY", autoplay);
                // The selected file's name travels with the request so the downloader's events can
                // be matched back to it.
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the ready check above is skipped.
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.torvevio.ray.suonolires.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // The uri is added after the downloader is started; its DOWNLOADING event adds it
                // again, which leaves one copy.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String uri) {
        // Downloads without overwrite or autoplay; the result is download()'s.
        return download(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING entries get a cancel request. The counter and the pending set
        // are adjusted later, when the downloader's CANCELLED event arrives.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.State state = cache.getState(uri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.torvevio.ray.suonolires.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", uri);
                intent.putExtra("com.torvevio.ray.suonolires.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.torvevio.ray.suonolires.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String uri) {
        // Returns false unless a map exists, the uri is non-empty, the network policy allows it
        // and the entry is ready; once those hold it returns true, even when no path is stored.
        if (cache != null && uri != null && uri.length() > 0 && NetworkPolicy.isAllowed() && cache.isReady(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // An existing file is deleted in the background and the result is reported through
                // the callback. A missing file only resets the flag and state, with no broadcast.
                if (file.exists()) {
                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                // cache here is the service field, read when the delete finishes,
                                // not the map that was current at the time of the call. After a
                                // file switch, the flag and state land on the new map; after
                                // onDestroy there is no map, and only the broadcast goes out.
                                if (cache != null) {
                                    cache.setFlag(uri, false);
                                    cache.setState(uri, CacheItem.State.READY);
                                }
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(path);
                } else {
                    cache.setFlag(uri, false);
                    cache.setState(uri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An empty name is ignored, and so is the file that is already current.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // With no file selected yet, the in-memory entries are merged into the new
                    // file's map instead of being saved under an empty name.
                    switchCurrentFile(filename, true);
                    return;
                }
                // Save active cache
                saveCurrentFile();
            }
            // Reached after saving the old file, or directly when no map exists; in both cases the
            // switch does not merge.
            switchCurrentFile(filename, false);
        }
    }


    /**
     * If no map is registered under filename, a new one is created (holding the in-memory entries
     * when merging), registered and loaded. When LOADED arrives for it, the loader receiver
     * switches again with merge on.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        // A map already registered under filename is adopted, with both listeners attached again,
        // since it may have been built elsewhere.
        if (newCache != null) {
            newCache.deleteListener = mapListener;
            newCache.stateListener = serviceStateListener;
            if (merge) {
                if (cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        } else {
            // A fresh map is registered under filename before its load starts, so the loader
            // receiver's switch finds this map when LOADED arrives.
            newCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            if (merge && cache != null) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
            cache.stateListener = serviceStateListener;
            putCache(filename, cache);
            startLoading(filename);
        }
        // currentFile changes last, after the map swap and any load request.
        currentFile = filename;
    }

    /**
     * Strictly later: a change stamped in the same millisecond as the save start counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFile; with no file selected, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFile, cache);
        }
    }

    private void saveCurrentFile() {
        putCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * A request for the file already being saved is dropped, not queued. Starting a save for
     * another file while one runs replaces savingFile, so the first save's result no longer
     * matches and the saver receiver ignores it.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename, so the map is put in the static table
                // under that name just before the saver starts.
                putCache(filename, cache);
                saveIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string when no map exists.
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Merges and deletes the cache with the given filename.
     * @param file The cache filename to merge and delete.
     */
    @Override
    public final void mergeAndDeleteFile(String file) {
        // Files marked as not found and the current file are skipped. The merge itself happens in
        // the loader receiver when LOADED arrives with MERGE_AND_DELETE set.
        if (file.length() > 0) {
            if (!isMarkedNotFound(this, file) && !file.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", file);
                loadIntent.putExtra("com.torvevio.ray.suonolires.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Without a map, a CacheItem.empty() is returned instead of null; the other getters below
        // likewise return false or an empty string.
        return cache != null ? cache.get(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cache != null && cache.containsKey(key);
    }

    @Override
    public final boolean isItemReady(String key) {
        return cache != null && cache.isReady(key);
    }

    @Override
    public final String getItemPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getItemTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    /**
     * Null until onCreate sets it, so the broadcast helpers and receiver registration work only
     * after onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Gets each state change after the STATUS_CHANGE broadcast, when set.
     */
    private AudioCacheManager.StateListener listener;

}
