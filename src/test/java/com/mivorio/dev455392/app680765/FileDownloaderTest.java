/*
 * Runs FileDownloader against a local HTTP server and checks the order of its broadcasts, their
 * extras and the file it writes. The server records every Accept header and answers /missing.mp3
 * with 404 and .html paths as text/html. Every other path gets 16 bytes as audio/mpeg, except
 * /slow.mp3, which sends 3 MiB and pauses after the first MiB until the release latch opens. Two
 * latches tie the server to the tests so that a cancel can arrive while a transfer is in progress.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev455392.app680765.";
    /**
     * Every downloader broadcast starts with this prefix; actions() strips it, leaving names such
     * as "DOWNLOADED".
     */
    private static final String B = P + "FileDownloader.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opens once the first MiB of /slow.mp3 has been flushed, which tells a test the download is
     * mid-transfer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the rest of /slow.mp3 back; once opened it stays open, so a later /slow.mp3 request in
     * the same test is sent without a pause.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private ServiceController<FileDownloader> controller;
    private List<Intent> broadcasts;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean slow = path.equals("/slow.mp3");
            // /slow.mp3 is 3 * 1024 * 1024 = 3145728 zero bytes; "RIFF-audio-bytes" is 16 bytes,
            // which is the TOTAL_BYTES value asserted later.
            byte[] body = slow ? new byte[3 * 1024 * 1024] : "RIFF-audio-bytes".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The fixed length lets the client know the total size before the body arrives.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(body, 0, 1024 * 1024);
                    out.flush();
                    requested.countDown();
                    // Waits at most 10 seconds; if the client has given up by the time the rest is
                    // written, the write throws and the catch below absorbs it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 1024 * 1024, body.length - 1024 * 1024);
                } else {
                    out.write(body);
                }
            } catch (Exception ignored) {
                // the client stopped reading
            }
        });
        broadcasts = TestSupport.record(context, B + "DOWNLOADING", B + "DOWNLOADED", B + "PROGRESS", B + "CANCELLED", B + "ERROR");
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Opening the latch first frees a handler thread still blocked on /slow.mp3 before the
        // service and server shut down.
        release.countDown();
        controller.destroy();
        server.stop(0);
    }

    private File download(String path) {
        // Every download writes the same track.mp3 in filesDir with OVERWRITE false; the MIME list
        // rejects text/html.
        File to = new File(context.getFilesDir(), "track.mp3");
        Intent intent = new Intent(context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", TestSupport.url(server, path))
                .putExtra(P + "extra.TO_PATH", to.getAbsolutePath())
                .putExtra(P + "extra.OVERWRITE", false)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // startCommand returns before the transfer ends, so callers poll the broadcasts for the
        // result.
        controller.withIntent(intent).startCommand(0, ++startId);
        return to;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(B.length()));
        }
        return actions;
    }

    private void awaitLast(String action) throws InterruptedException {
        // Waits until the action appears anywhere in the list, not only in the last position.
        TestSupport.await(() -> actions().contains(action));
    }

    @Test
    public void downloadsTheFileAndBroadcastsDownloaded() throws Exception {
        File to = download("/track.mp3");
        awaitLast("DOWNLOADED");

        // A 16-byte body produces exactly one PROGRESS broadcast between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent downloaded = broadcasts.get(2);
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(16L, broadcasts.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertArrayEquals("RIFF-audio-bytes".getBytes(), Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", acceptHeaders.get(0));
    }

    @Test
    public void unacceptableMimeTypeAndHttpErrorEndInError() throws Exception {
        download("/page.html");
        awaitLast("ERROR");
        download("/missing.mp3");
        // lastIndexOf exceeds indexOf only once a second ERROR has arrived, which marks the end of
        // the 404 download.
        TestSupport.await(() -> actions().lastIndexOf("ERROR") > actions().indexOf("ERROR"));

        // The .html download fails on its MIME type and /missing.mp3 on its 404 status, and each
        // starts with its own DOWNLOADING.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        download("/slow.mp3");
        // The second download and the cancel are sent only after /slow.mp3 is mid-transfer.
        assertEquals(true, requested.await(10, TimeUnit.SECONDS));
        download("/track.mp3");
        // The cancel names /slow.mp3, and the queued /track.mp3 download still runs; CANCELLED
        // arrives before the second DOWNLOADING, so downloads run one at a time.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", TestSupport.url(server, "/slow.mp3"))).startCommand(0, ++startId);
        release.countDown();
        awaitLast("DOWNLOADED");

        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // Index 4 is DOWNLOADED, and its FROM_URI shows that the surviving download is /track.mp3.
        assertEquals(TestSupport.url(server, "/track.mp3"), broadcasts.get(4).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndTheNextFetchesItWhole() throws Exception {
        File to = download("/slow.mp3");
        assertEquals(true, requested.await(10, TimeUnit.SECONDS));
        // A cancel without FROM_URI still stops the download in progress.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, ++startId);
        release.countDown();
        awaitLast("CANCELLED");
        // A cancelled download deletes its partial target file.
        assertFalse(to.exists());

        download("/slow.mp3");
        awaitLast("DOWNLOADED");
        // The second fetch writes all 3145728 bytes, so nothing is resumed from the earlier
        // partial file.
        assertEquals(3 * 1024 * 1024, to.length());
    }
}
