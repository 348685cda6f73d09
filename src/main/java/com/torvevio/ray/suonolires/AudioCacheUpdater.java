/*
 * Reuses AudioCacheSaver's foreground start-up, cancel flag, broadcaster and save(), but overrides
 * onHandleIntent to edit one entry before saving. A map registered with putCache is edited in
 * place, so its holders see the change too. With no registered map, one is rebuilt from the file,
 * or starts empty when the file does not exist.
 */
package com.torvevio.ray.suonolires;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one. The
 * SET_DOWNLOADED action takes the map of AUDIO_CACHE_FILENAME (registered with
 * AudioCacheService.putCache, else read from its file), marks KEY as downloaded to PATH, saves the
 * map to that file and broadcasts SAVED, CANCELLED or ERROR with all of the intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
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
            // The fresh map has the default capacity and no delete listener, so nothing hears of
            // entries evicted while reading.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // Path first, then flag, then state, so when stateListener hears of DOWNLOADED the
            // entry is already ready.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // save writes through a temp file and honours the cancel flag that onDestroy sets.
            result = save(map, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are echoed, so a receiver can match KEY and PATH to its own
        // request.
        broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
