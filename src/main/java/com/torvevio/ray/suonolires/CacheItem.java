/*
 * Holds one cache record per uri: a state from a fixed set, whether a file is kept, the file's
 * name and an int value. One shared instance stands for every absent key.
 */
package com.torvevio.ray.suonolires;

/**
 * One entry of the audio cache: the state of an audio uri and the file kept for it in the cache
 * directory.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True while the item's file is kept in the cache directory.
     */
    public boolean cached;
    /**
     * A new item starts at NONE, with no file and a value of 0.
     */
    public State state = State.NONE;
    /**
     * Name of the item's file inside the cache directory, "" when it has none.
     */
    public String fileName = "";
    /**
     * The value set through AudioCacheManager.setItemValue.
     */
    public int value;

    /**
     * Created once when the class loads. Its fields are public, so a write to it would show up in
     * every lookup of a missing key.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The shared item returned for keys that are not in the cache. It must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
