/*
 * A callback shape only; implementations must accept a null argument.
 */
package com.mivorio.dev455392.app680765;

/** Takes the track info a lookup found, or null. */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
