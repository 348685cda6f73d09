/*
 * A constant gate for network use: isAllowed returns true on every call, so no download is
 * blocked.
 */
package com.torvevio.ray.suonolires;

/**
 * Whether the audio cache may use the network.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * The app has no setting for this: downloads are always allowed.
     */
    public static boolean isAllowed() {
        return true;
    }
}
