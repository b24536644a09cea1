/*
 * Holds one track's cache record: its state, whether the file is present, where it is kept, and
 * its playback position.
 */
package com.mivorio.dev455392.app680765;

/** What the audio cache knows of one track, by its URI. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is in the cache. */
    public boolean cached;
    /** Where the downloaded file is kept. */
    public String filePath;
    /** Playback progress in milliseconds. */
    public int progress;

    /**
     * A fresh record in state NONE, not cached, with no path and zero progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
