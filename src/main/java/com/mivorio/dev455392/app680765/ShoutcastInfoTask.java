package com.mivorio.dev455392.app680765;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page (7.html) of a live stream's server. */
public class ShoutcastInfoTask extends MetadataTask<String> {

    /** Takes a status, or the page that was not one with its error code (-1 not a status page, -2 no answer, -3 an HTTP error). */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String html, int code);
    }

    public ShoutcastInfoTask(MetadataTask.ResultListener listener) {
        super(listener);
    }

    /** The status page of the server a stream address is on. */
    static String statusPageUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.buildUpon().encodedPath("/7.html").clearQuery().fragment(null).build().toString();
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Shoutcast servers answer 7.html only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getResponseCode() / 100 == 2 ? connection.getInputStream() : null) {
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1 && bytes.size() < 65536) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            return ShoutcastInfo.parse(fetch(statusPageUrl(uris[0])));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
