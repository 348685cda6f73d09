/*
 * Runs as a foreground IntentService. onCreate posts its notification at once, requests are
 * handled one at a time on the worker thread, and each request ends in one broadcast. save() is
 * final and shared with AudioCacheUpdater, which passes its own worker name and notification id
 * through the package-private constructor.
 */
package com.torvevio.ray.suonolires;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.putCache) to the app
 * file of that name, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onCreate; AudioCacheUpdater broadcasts through it too.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Set by onDestroy; a save that finishes after it keeps the previous file.
     */
    private volatile boolean cancelled;
    /**
     * 2 here and 3 for AudioCacheUpdater, so each service has its own foreground notification.
     */
    private final int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 2);
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground at once. The
        // channel is created by AudioCacheService.
        startForeground(notificationId, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        // save reads the flag on the worker thread, which is why it is volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // When getCache gives no map, the result is ERROR and no file is written.
        String result = map == null ? "ERROR" : save(map, getFileStreamPath(filename));
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the map beside the file first, so the file is replaced only by a whole save; answers
     * SAVED, CANCELLED or ERROR.
     */
    final String save(AudioCacheMap map, File file) {
        // For example, a cache file named cache.bin is first written as cache.bin with
        // DownloadTask.TEMP_SUFFIX appended, in the same directory.
        File tempFile = new File(file.getPath() + DownloadTask.TEMP_SUFFIX);
        try {
            map.writeTo(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written temp file is removed so that it is not left beside the cache file.
            tempFile.delete();
            return "ERROR";
        }
        // Checked after writing, so a service destroyed during the write still pays for the whole
        // write, but the old file stays in place.
        if (cancelled) {
            tempFile.delete();
            return "CANCELLED";
        }
        // renameTo reports failure by returning false rather than throwing; the temp file is then
        // removed and ERROR returned.
        if (tempFile.renameTo(file)) {
            return "SAVED";
        }
        tempFile.delete();
        return "ERROR";
    }
}
