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

    private static final int NOTIFICATION_ID = 2;

    LocalBroadcastManager broadcaster;
    /**
     * Set by onDestroy; a save that finishes after it keeps the previous file.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground at once. The
        // channel is created by AudioCacheService.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                // Written beside the file first, so the file is replaced only by a whole save.
                File file = getFileStreamPath(filename);
                File tempFile = new File(file.getPath() + DownloadTask.TEMP_SUFFIX);
                map.writeTo(tempFile);
                if (cancelled) {
                    tempFile.delete();
                    result = "CANCELLED";
                } else if (tempFile.renameTo(file)) {
                    result = "SAVED";
                } else {
                    tempFile.delete();
                    result = "ERROR";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
