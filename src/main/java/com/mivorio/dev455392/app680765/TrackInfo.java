/*
 * A plain holder whose public fields start null and are set directly.
 */
package com.mivorio.dev455392.app680765;

/** What a track's own tags say of it. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
