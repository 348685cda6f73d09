/*
 * As an IntentService it handles load requests one at a time on its worker thread, and each
 * request ends in exactly one local broadcast whose action ends with the result. A file is read
 * into a fresh map of the default capacity with no delete listener, so nothing hears of entries
 * dropped while reading. The map is handed to AudioCacheService only when the read completed and
 * the service was not destroyed meanwhile.
 */
package com.torvevio.ray.suonolires;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the audio cache file named by FILENAME, registers the map read under that name with
 * AudioCacheService.putCache, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE as they were requested.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Set by onDestroy; a load that finishes after it registers nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onHandleIntent reads the flag on the worker thread, which is why the field is volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.MERGE_AND_DELETE", false);
        String result;
        // getFileStreamPath resolves the name inside the app's private files directory; a name
        // containing a path separator makes it throw IllegalArgumentException.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.readFrom(file);
                // Checked only after the whole file is read; a service destroyed mid-read still
                // finishes reading but registers nothing.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent();
        // For example, a file read to the end with no cancel gives the action
        // com.torvevio.ray.suonolires.AudioCacheLoader.broadcast.LOADED.
        broadcastIntent.setAction("com.torvevio.ray.suonolires.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.FILENAME", filename);
        // Only echoed back, so the receiver can tell a merge request from a plain load; it is
        // false when the request had no such extra.
        broadcastIntent.putExtra("com.torvevio.ray.suonolires.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
