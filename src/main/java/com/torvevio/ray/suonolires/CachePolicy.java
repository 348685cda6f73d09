/*
 * Fixed answers for the cache settings: both methods return constants, so callers that branch on
 * them always take the same path.
 */
package com.torvevio.ray.suonolires;

/**
 * Settings of the audio cache that the screens read.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * Cached files are used: the screens keep the cached flags of files still on disk.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued tracks are not downloaded ahead of playback.
     */
    public static boolean isPreDownloadEnabled() {
        return false;
    }
}
