/*
 * Drives AudioCacheService with explicit action intents through a ServiceHost. It checks the
 * service by the broadcasts it sends, its cache lookups, and the files under the app's cache
 * folder. Each test serves the sound bytes from a local HTTP server. download() is the shared
 * first step that leaves one item cached under the cache file audio_cache.dat. Broadcasts are only
 * recorded, so tests clear the record before waiting again on a name they have already seen.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev455392.app680765.";
    private static final String B = P + "AudioCache.broadcast.";
    /**
     * The server reads this at each request, so reassigning it changes what the next download
     * fetches.
     */
    private byte[] sound = "RIFF-cached-sound".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    /** The cache service and what it starts run; the autoplay intents it fires are kept. */
    private void startHost() {
        host = new ServiceHost();
        // Intents sent to AudioService are recorded in host.recorded instead of being run, which
        // is how the autoplay intent is checked.
        host.recordOnly(AudioService.class);
        service = host.get(AudioCacheService.class);
    }

    @Before
    public void setUp() {
        server = null;
        // Recording is set up before startHost, so broadcasts sent while the service is created
        // are caught too.
        broadcasts = TestSupport.record(context, B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR", B + "DELETED",
                B + "SAVED", B + "LOADED");
        startHost();
    }

    @After
    public void tearDown() {
        host.destroy();
        // Only serve() sets server, so tests that never serve leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve() throws Exception {
        server = TestSupport.serve(exchange -> {
            // Paths ending in .html are answered as text/html with the same bytes, which lets the
            // error test offer a download of the wrong type.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        return TestSupport.url(server, "/tone.wav");
    }

    private void send(Intent intent) {
        host.start(intent);
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name).setClass(context, AudioCacheService.class);
    }

    /**
     * Returns the newest matching broadcast, which may be one left from an earlier step unless the
     * list was cleared.
     */
    private Intent awaitBroadcast(String name) throws InterruptedException {
        host.await(() -> last(name) != null);
        return last(name);
    }

    /**
     * Scans from the end so the most recent broadcast of the name wins; null when there is none.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(B + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String download() throws Exception {
        String uri = serve();
        // Names the cache file before the first action; the save test later expects this name
        // back.
        service.setCurrent("audio_cache.dat");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 1, play, 0)));
        awaitBroadcast("DOWNLOADED");
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplaysThenFindsItInTheCache() throws Exception {
        String uri = download();

        File file = new File(service.getItemPath(uri));
        assertEquals(new File(context.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // A fresh download is in state DOWNLOADED; asking for it again later gives READY instead.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // Exactly one autoplay intent was fired, carrying the index 2 given in download().
        assertEquals(1, host.recorded.size());
        assertEquals(2, host.recorded.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));

        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        // Without OVERWRITE, the existing file is reported at the same path instead of fetched
        // again.
        assertEquals(file.getPath(), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        // A file found in the cache starts no download, so nothing keeps the service foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked to overwrite, it downloads the file again.
        sound = "RIFF-newer-sound".getBytes();
        // Cleared so that awaitBroadcast waits for a new DOWNLOADED rather than returning the
        // first one.
        broadcasts.clear();
        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
        awaitBroadcast("DOWNLOADED");
        // The file now holds the newer bytes, so the same path was rewritten.
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download();
        File file = new File(service.getItemPath(uri));

        send(action("DELETE").putExtra(P + "extra.FROM_URI", uri));
        assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheFileLoadsIntoANewService() throws Exception {
        String uri = download();
        // A finished download leads to a SAVED broadcast of its own, which is awaited before
        // clearing.
        awaitBroadcast("SAVED");
        broadcasts.clear();
        send(action("SAVE_CACHE"));
        // The pause lets the save begin before the next download request arrives.
        Thread.sleep(5);
        // The item changes while that save runs, so it is still to be saved once the save ends.
        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        awaitBroadcast("SAVED");
        broadcasts.clear();
        send(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // The name in this SAVED broadcast shows that the file written is audio_cache.dat.
        assertEquals("audio_cache.dat", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        host.destroy();
        // Dropping the entry kept under that name makes the new service load the item from the
        // saved file.
        AudioCacheService.putCache("audio_cache.dat", null);

        startHost();
        service.setCurrent("audio_cache.dat");
        awaitBroadcast("LOADED");
        assertTrue(service.isCached(uri));
        // An item loaded from the file comes back READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void anUnacceptableDownloadEndsInErrorWithItsMessage() throws Exception {
        // Same server, but the .html path answers as text/html.
        String uri = serve().replace("tone.wav", "page.html");
        service.setCurrent("audio_cache.dat");
        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));

        Intent error = awaitBroadcast("ERROR");
        // ERROR broadcasts about other files are dropped until one names this uri.
        while (!uri.equals(error.getStringExtra(P + "extra.FILE"))) {
            broadcasts.remove(error);
            error = awaitBroadcast("ERROR");
        }
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The item stays in the cache in state ERROR rather than being removed.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
    }
}
