/*
 * Builds a ShoutcastInfo by requesting the stream address itself and reading its icy-name and
 * icy-br response headers rather than a status page. A non-2xx answer or any failure yields null.
 * A 2xx answer with neither header yields ShoutcastInfo.empty(). Otherwise the name and the parsed
 * bitrate are filled in.
 */
package com.mivorio.dev455392.app680765;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the ICY headers a stream address answers with: its name as the title and its bitrate. */
public class StreamInfoTask extends MetadataTask<String> {

    public StreamInfoTask(MetadataTask.ResultListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                return fromHeaders(connection.getHeaderField("icy-name"), connection.getHeaderField("icy-br"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // This null is the same result as a non-2xx answer, so the listener cannot tell the
            // two cases apart.
            return null;
        }
    }

    /** A stream without ICY headers has no information: ShoutcastInfo.empty(). */
    static ShoutcastInfo fromHeaders(String name, String bitrate) {
        if (name == null && bitrate == null) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo(name);
        info.streamStatus = 1;
        try {
            // Takes the first comma-separated value, so "128,64" gives 128, while a missing header
            // gives 0 and a non-number such as "high" reaches the catch and also gives 0.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate.split(",")[0].trim()) : 0;
        } catch (NumberFormatException e) {
            info.bitrate = 0;
        }
        return info;
    }
}
