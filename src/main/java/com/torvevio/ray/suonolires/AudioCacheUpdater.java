package com.torvevio.ray.suonolires;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one. The
 * SET_DOWNLOADED action takes the map of AUDIO_CACHE_FILENAME (registered with
 * AudioCacheService.putCache, else read from its file), marks KEY as downloaded to PATH, saves the
 * map to that file and broadcasts SAVED, CANCELLED or ERROR with all of the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    LocalBroadcastManager broadcaster;
    /**
     * Set by onDestroy; an update that finishes after it keeps the previous file.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        if (!"com.torvevio.ray.suonolires.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvevio.ray.suonolires.extra.KEY");
        String path = intent.getStringExtra("com.torvevio.ray.suonolires.extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // Written beside the file first, so the file is replaced only by a whole save.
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
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
