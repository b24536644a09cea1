/*
 * Callback type through which clients hear a cached file change state.
 */
package com.mivorio.dev455392.app680765;

/** The audio cache as its bound clients hold it. */
public interface CacheConnectionHandle {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
