/*
 * Fetches the Shoutcast status page of the server a stream address is on and turns it into a
 * ShoutcastInfo. doInBackground builds the page address, reads the body and parses it. On failure
 * it records the page and an error code. onPostExecute then reports the result to one of two
 * listeners. If this class's own listener is null, it uses the base class's listener. Otherwise it
 * calls onResult or onError on its own listener.
 */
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

    private final ResultListener resultListener;
    private String errorHtml;
    private int errorCode;

    /**
     * Results go through the base class's listener, and resultListener stays null, which makes
     * onPostExecute and onCancelled defer to super.
     */
    public ShoutcastInfoTask(MetadataTask.ResultListener listener) {
        super(listener);
        resultListener = null;
    }

    public ShoutcastInfoTask(ResultListener listener) {
        super(null);
        resultListener = listener;
    }

    /** The status page of the server a stream address is on. */
    static String statusPageUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.buildUpon().encodedPath("/7.html").clearQuery().fragment(null).build().toString();
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(uris[0])).openConnection();
            // Shoutcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Integer division keeps only the status class, so 200 and 204 count as success
                // while 302 or 404 do not, and on failure the error body is read instead.
                boolean ok = connection.getResponseCode() / 100 == 2;
                String html = read(ok ? connection.getInputStream() : connection.getErrorStream());
                ShoutcastInfo info = ok ? ShoutcastInfo.parse(html) : null;
                if (info == null) {
                    errorHtml = html;
                    errorCode = ok ? -1 : -3;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Covers a failed connection or read and also a malformed address; errorHtml is not
            // assigned on this path.
            errorCode = -2;
            return null;
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            // A missing stream, such as an error reply with no body, reads as an empty page.
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Caps the page near 64 KiB: after 16 full 4096-byte reads the size is 65536, so the
            // loop ends and drops the read it just made.
            while ((read = in.read(buffer)) != -1 && bytes.size() < 65536) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (resultListener == null) {
            super.onPostExecute(info);
        } else if (info != null) {
            resultListener.onResult(info);
        } else {
            resultListener.onError(errorHtml, errorCode);
        }
    }

    @Override
    protected void onCancelled() {
        if (resultListener == null) {
            super.onCancelled();
        }
    }
}
