/*
 * Tests the five screen-specific playlist manager services through one Manager record per screen,
 * each holding method references, a status reader and four resource arrays. run() records the
 * manager's broadcasts, builds a fresh service, sends the intents, waits for a named broadcast and
 * destroys the service. The tests expand playlists from the resource arrays into
 * <screen>_playlist.json, load them back, check the stored status, refuse missing, stale and
 * truncated files, and cancel an expansion. The first test also has AudioService wait on each
 * manager's expansion so that it can play the second track.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev455392.app680765.";
    /**
     * Extra names carry no screen prefix and are the same for every manager, while actions and
     * broadcasts carry the screen's prefix.
     */
    private static final String M = P + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();

    /** One playlist manager as its screen reaches it. */
    private static final class Manager {
        final String screen;
        final Class<? extends Service> type;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;
        final Function<Context, PlaylistStatus> readStatus;
        /**
         * The order is files, titles, descriptions, track types, which is how expandIntent reads
         * indexes 0 to 3.
         */
        final int[] arrays;

        Manager(String screen, Class<? extends Service> type, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent,
                Function<Context, PlaylistStatus> readStatus, int... arrays) {
            this.screen = screen;
            this.type = type;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
            this.readStatus = readStatus;
            this.arrays = arrays;
        }

        String prefix() {
            // For example, "Audio206360" gives P + "Audio206360.PlaylistManager.", which is
            // followed by "action." or "broadcast.".
            return P + screen + ".PlaylistManager.";
        }

        String file() {
            return screen + "_playlist.json";
        }
    }

    private static final Manager AUDIO206360 = new Manager("Audio206360", Audio206360_PlaylistManager.class,
            Audio206360_PlaylistManager::setCurrentPlaylist, Audio206360_PlaylistManager::getCurrentPlaylist,
            c -> Audio206360_PlaylistManager.readStatus((android.content.ContextWrapper) c),
            R.array.Audio206360_track_files, R.array.Audio206360_track_titles, R.array.Audio206360_track_descriptions, R.array.Audio206360_track_types);

    private static final List<Manager> MANAGERS = Arrays.asList(AUDIO206360,
            new Manager("Audio213353", Audio213353_PlaylistManager.class,
                    Audio213353_PlaylistManager::setCurrentPlaylist, Audio213353_PlaylistManager::getCurrentPlaylist,
                    c -> Audio213353_PlaylistManager.readStatus((android.content.ContextWrapper) c),
                    R.array.Audio213353_track_files, R.array.Audio213353_track_titles, R.array.Audio213353_track_descriptions, R.array.Audio213353_track_types),
            new Manager("Audio226338", Audio226338_PlaylistManager.class,
                    Audio226338_PlaylistManager::setCurrentPlaylist, Audio226338_PlaylistManager::getCurrentPlaylist,
                    c -> Audio226338_PlaylistManager.readStatus((android.content.ContextWrapper) c),
                    R.array.Audio226338_track_files, R.array.Audio226338_track_titles, R.array.Audio226338_track_descriptions, R.array.Audio226338_track_types),
            new Manager("Audio239885", Audio239885_PlaylistManager.class,
                    Audio239885_PlaylistManager::setCurrentPlaylist, Audio239885_PlaylistManager::getCurrentPlaylist,
                    c -> Audio239885_PlaylistManager.loadStatus((android.content.ContextWrapper) c),
                    R.array.Audio239885_track_files, R.array.Audio239885_track_titles, R.array.Audio239885_track_descriptions, R.array.Audio239885_track_types),
            new Manager("Audio241045", Audio241045_PlaylistManager.class,
                    Audio241045_PlaylistManager::setCurrentPlaylist, Audio241045_PlaylistManager::getCurrentPlaylist,
                    c -> Audio241045_PlaylistManager.readStatus((android.content.ContextWrapper) c),
                    R.array.Audio241045_track_files, R.array.Audio241045_track_titles, R.array.Audio241045_track_descriptions, R.array.Audio241045_track_types));

    private int startId;

    private Intent intent(Manager manager, String action) {
        // The explicit class delivers the intent to this manager's service even though the action
        // string already names the screen.
        return new Intent(manager.prefix() + "action." + action).setClass(context, manager.type);
    }

    private Intent expandIntent(Manager manager) {
        return intent(manager, "EXPAND")
                .putExtra(M + "FILES_RES_ID", manager.arrays[0]).putExtra(M + "TITLES_RES_ID", manager.arrays[1])
                .putExtra(M + "DESCRIPTIONS_RES_ID", manager.arrays[2]).putExtra(M + "TRACK_TYPES_RES_ID", manager.arrays[3])
                .putExtra(M + "FILENAME", manager.file()).putExtra(M + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(Manager manager, long maxAge) {
        return intent(manager, "LOAD").putExtra(M + "FILENAME", manager.file()).putExtra(M + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the intents through one manager and returns the broadcast names once the last is in. */
    private List<Intent> run(Manager manager, String last, Intent... intents) throws InterruptedException {
        // Recording starts before the service exists so that the first broadcast is caught.
        List<Intent> broadcasts = TestSupport.record(context, manager.prefix() + "broadcast.PLAYLIST_LOADED",
                manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix() + "broadcast.PLAYLIST_EXPANDED",
                manager.prefix() + "broadcast.PLAYLIST_SAVED", manager.prefix() + "broadcast.ERROR");
        ServiceController<? extends Service> controller = Robolectric.buildService(manager.type).create();
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Waits only for the named broadcast; callers check the other names and the order.
        TestSupport.await(() -> names(manager, broadcasts).contains(last));
        controller.destroy();
        return broadcasts;
    }

    private static List<String> names(Manager manager, List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, prefix + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(manager.prefix().length() + "broadcast.".length()));
        }
        return names;
    }

    private static Playlist skeleton(Manager manager) {
        // The result has no tracks and only an id, the same id that the audio service is asked to
        // wait for.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = P + manager.screen;
        return expander.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylistBack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (Manager manager : MANAGERS) {
            // The audio service waits to play the second track of the playlist the manager makes.
            audio.withIntent(new Intent(audio.get().getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", P + manager.screen)
                    .putExtra(P + "extra.TRACK_INDEX", 1)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, expandIntent(manager), 0)))
                    .startCommand(0, ++startId);
            manager.setCurrent.accept(skeleton(manager));
            List<Intent> expanded = run(manager, "PLAYLIST_SAVED", expandIntent(manager));
            assertEquals(manager.screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(manager, expanded));
            assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(context));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(manager.screen, "Middle tone", audio.get().getCurrentItem().title);

            // Clearing the current playlist means that the one checked afterwards can only have
            // come from loading the file.
            manager.setCurrent.accept(null);
            List<Intent> loaded = run(manager, "PLAYLIST_LOADED", loadIntent(manager, 0));
            // The first recorded broadcast is PLAYLIST_LOADED, and it carries the prefixed
            // playlist id.
            assertEquals(P + manager.screen, loaded.get(0).getStringExtra(M + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(context));
            Playlist playlist = manager.getCurrent.get();
            // The loaded tracks are 0 tone_low.wav, 1 "Middle tone", 2 a downloadable track and 3
            // a live stream.
            assertEquals(4, playlist.size());
            assertEquals("tone_low.wav", playlist.getItem(0).uri);
            assertEquals("Middle tone", playlist.getItem(1).title);
            assertTrue(playlist.getItem(2).isDownloadable());
            assertTrue(playlist.getItem(3).trackType.isLiveStream());
        }
        audio.destroy();
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        Manager manager = AUDIO206360;
        // Nothing has been saved yet in this test, so the load reports NOT_FOUND.
        List<Intent> missing = run(manager, "PLAYLIST_NOT_LOADED", loadIntent(manager, 0));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.get(0).getStringExtra(M + "STATUS"));

        manager.setCurrent.accept(skeleton(manager));
        run(manager, "PLAYLIST_SAVED", expandIntent(manager));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        List<Intent> stale = run(manager, "PLAYLIST_NOT_LOADED", loadIntent(manager, 1));
        assertEquals(PlaylistStatus.STALE.name(), stale.get(0).getStringExtra(M + "STATUS"));

        try (FileOutputStream out = context.openFileOutput(manager.file(), Context.MODE_PRIVATE)) {
            // JSON cut off after "tracks": [ cannot be parsed, which gives ERROR_LOADING both in
            // the broadcast and in the stored status.
            out.write("{\"timestamp\": 1, \"tracks\": [".getBytes());
        }
        List<Intent> unreadable = run(manager, "PLAYLIST_NOT_LOADED", loadIntent(manager, 0));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), unreadable.get(0).getStringExtra(M + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.readStatus.apply(context));
    }

    @Test
    public void cancelEndsTheNextExpansionWithOneError() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(skeleton(manager));
            // The save queued after the expansion shows that the expansion has ended.
            List<Intent> broadcasts = run(manager, "PLAYLIST_SAVED", intent(manager, "CANCEL"), expandIntent(manager),
                    intent(manager, "SAVE").putExtra(M + "FILENAME", manager.file()));
            assertEquals(manager.screen, Arrays.asList("ERROR", "PLAYLIST_SAVED"), names(manager, broadcasts));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(M + "STATUS"));
            // The skeleton is never filled, so there is no item at index 0.
            assertNull(manager.getCurrent.get().getItem(0));
        }
    }

    @Test(expected = IOException.class)
    public void loaderRefusesAPlaylistWithoutTracks() throws Exception {
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The file is valid JSON but has no "tracks" key.
            out.write("{\"timestamp\": 1, \"repeatMode\": \"OFF\", \"playlistMode\": \"SEQUENTIAL\"}".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "broken.json");
        } finally {
            // The finally block runs before the IOException leaves the method, so isFailed() is
            // checked even though load throws.
            assertTrue(loader.isFailed());
        }
    }
}
