/*
 * The contract bound clients use for the audio cache. It has setters and queries for entries by
 * key, download control by uri, cache directory and path lookup, merging of saved cache files, and
 * StateListener for change notices.
 */
package com.torvevio.ray.suonolires;

/**
 * The audio cache as clients bound to AudioCacheService see it. Keys are audio uris.
 */
public interface AudioCacheManager {

    /**
     * Told the new state of an entry whenever it changes.
     */
    interface StateListener {
        /**
         * AudioCacheMap calls this outside its lock, and only when the new state differs from the
         * old one.
         */
        void onStateChanged(String key, CacheItem.State state);
    }

    void setItemValue(String key, int value);

    void setItemState(String key, CacheItem.State state);

    void setItemFlag(String key, boolean flag);

    /**
     * Queues the download of uri into the cache; false when downloading is not allowed.
     */
    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    /**
     * Deletes the cached file of uri; false when the uri has no ready file.
     */
    boolean deleteCachedFile(String uri);

    String getCacheDirectory();

    /**
     * Loads the cache file of the given name, merges it into the current cache and deletes it.
     */
    void mergeAndDeleteFile(String file);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isItemReady(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);
}
