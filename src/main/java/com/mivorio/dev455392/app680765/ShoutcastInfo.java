package com.mivorio.dev455392.app680765;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream server's status: the seven fields of a Shoutcast status page (7.html), "current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    /** 1 while the stream is on the air, 0 while it is off. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for "no information". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; null when it is not one. */
    static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }
        Matcher body = BODY.matcher(html);
        // The song title is the rest of the line and may itself hold commas.
        String[] fields = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
