package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev455392.app680765.";
    private static final String B = P + "AudioCache.broadcast.";
    private static final byte[] SOUND = "RIFF-cached-sound".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final List<Intent> playIntents = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private int startId;

    @Before
    public void setUp() {
        server = null;
        broadcasts = TestSupport.record(context, B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR", B + "DELETED",
                B + "SAVED", B + "LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve() throws Exception {
        server = TestSupport.serve(exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        return TestSupport.url(server, "/tone.wav");
    }

    /** Runs the services the cache service started, as the system would. */
    private void runStartedServices() {
        Intent started;
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                playIntents.add(started);
                continue;
            }
            ServiceController<? extends Service> helper = helpers.get(name);
            if (helper == null) {
                try {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                helpers.put(name, helper);
            }
            helper.withIntent(started).startCommand(0, ++startId);
        }
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name).setClass(context, AudioCacheService.class);
    }

    private Intent awaitBroadcast(String name) throws InterruptedException {
        TestSupport.await(() -> {
            runStartedServices();
            return last(name) != null;
        });
        return last(name);
    }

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
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals(1, playIntents.size());
        assertEquals(2, playIntents.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));

        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        assertEquals(file.getPath(), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        // A file found in the cache starts no download, so nothing keeps the service foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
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
        send(action("SAVE_CACHE"));
        assertEquals("audio_cache.dat", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrent("audio_cache.dat");
        awaitBroadcast("LOADED");
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void anUnacceptableDownloadEndsInErrorWithItsMessage() throws Exception {
        String uri = serve().replace("tone.wav", "page.html");
        service.setCurrent("audio_cache.dat");
        send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));

        Intent error = awaitBroadcast("ERROR");
        while (!uri.equals(error.getStringExtra(P + "extra.FILE"))) {
            broadcasts.remove(error);
            error = awaitBroadcast("ERROR");
        }
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
    }
}
