/*
 * Streams an HTTP response into a file. It rejects non-2xx codes and listed content types before
 * writing anything, and reports progress whenever at least a chunk more has arrived. A stop
 * requested by the callback, or any error while copying, deletes the file.
 */
package com.mivorio.dev455392.app680765;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Plain HTTP GET of a URI into a file, reporting its progress chunk by chunk. */
public final class Downloader {

    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);

        int getChunkSize();
    }

    private Downloader() {
    }

    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes. For example, 206 is accepted and 304 is thrown as an
            // IOException.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the type is lowercased. For example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the set must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type: " + mimeType);
                }
            }
            // -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = callback.getChunkSize();
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long reportedBytes = 0;
            boolean whole = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    // With a chunk size of 20000 and 8192-byte reads, reports come at 24576 and
                    // 49152 bytes. A chunk size of 0 or less reports after every read.
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        if (callback.onProgress(progressBytes)) {
                            // Returns with whole still false, so the finally block deletes the
                            // partial file and the final report below is skipped.
                            return;
                        }
                    }
                }
                whole = true;
            } finally {
                // A stopped or failed download leaves no part of the file behind.
                if (!whole) {
                    to.delete();
                }
            }
            // Reports the tail that never filled a chunk, so the last report always shows the full
            // byte count.
            if (progressBytes > reportedBytes) {
                callback.onProgress(progressBytes);
            }
        } finally {
            connection.disconnect();
        }
    }
}
