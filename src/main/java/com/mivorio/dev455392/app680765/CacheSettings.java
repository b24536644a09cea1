/*
 * Fixed answers for the cache's switches. Each method always returns true.
 */
package com.mivorio.dev455392.app680765;

/** The audio cache's switches; the app has no settings screen, so each stays on. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloads may use the network. */
    public static boolean isNetworkAllowed() {
        return true;
    }

    /** Cached files are played in place of their remote addresses. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are started again when a screen opens. */
    public static boolean isQueueEnabled() {
        return true;
    }
}
