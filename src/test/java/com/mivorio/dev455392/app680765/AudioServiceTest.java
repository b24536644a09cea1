/*
 * Tests AudioService directly by sending it start commands, with ShadowMediaPlayer reporting every
 * source as one second long. Each STATE_CHANGED and ERROR broadcast is recorded, and lastState()
 * turns the newest one into a "State Title" string. Tests move the main looper clock forward to
 * let tracks end, then check the state, the current index and the playback position. The last test
 * also runs a minimal InterstitialHelperBase subclass and hands the services it starts to the same
 * running service.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev455392.app680765.";
    /**
     * Every source reports this length, so idling TRACK_MS + 100 (1100 ms) always takes playback
     * past the end of the current track.
     */
    private static final int TRACK_MS = 1000;

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private List<Intent> states;
    private int startId;

    @Before
    public void setUp() {
        // Each data source holds one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Recording starts before the service is created so that no state broadcast is missed;
        // lastState() reads only the newest entry.
        states = TestSupport.record(context, P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Index 0 is "Low" (tone_low.wav) and index 1 is "Mid" (tone_mid.wav); both have empty
        // descriptions and are asset tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("two", "Two tones");
        expander.addTracks(new String[] {"tone_low.wav", "tone_mid.wav"}, new String[] {"Low", "Mid"},
                new String[] {"", ""}, new String[] {"asset", "asset"});
        service.setPlaylist(expander.build());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int trackIndex) {
        // Every command gets a new, increasing start id, and idling the main looper runs the work
        // the command posted, so its broadcasts are recorded before the caller asserts; -1 is
        // passed when an action names no track.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex)).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        // Throws IndexOutOfBoundsException if nothing has been broadcast yet.
        Intent last = states.get(states.size() - 1);
        AudioItem item = last.getParcelableExtra(P + "extra.CURRENT_ITEM");
        // For example, state "Playing" with item "Low" gives "Playing Low", and a broadcast
        // without an item gives "Stopped null".
        return last.getStringExtra(P + "extra.STATE") + " " + (item == null ? null : item.title);
    }

    @Test
    public void playsThroughTheTwoTracksAndStopsAtTheEndWithRepeatOff() {
        send(service.getPlayAction(), 0);
        assertEquals("Playing Low", lastState());
        assertEquals(TRACK_MS, service.getDuration());

        send(service.getNextAction(), -1);
        assertEquals("Playing Mid", lastState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // With repeat off, Mid (index 1) is the last track, so its end stops playback and resets
        // the current index to -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneStaysOnTheEndedTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Play starts at Mid (index 1), and 1100 ms later its end wraps to index 0, Low.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals("Playing Low", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK set while Low plays, Low's end replays Low, so the index stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals("Playing Low", lastState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        send(service.getPlayAction(), 1);
        // 400 ms into Mid gives a nonzero position, so an equal position after play shows a resume
        // and not a restart at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertEquals("Paused Mid", lastState());
        int position = service.getCurrentPosition();

        // Play names the same index as the paused track, and the service resumes it in place.
        send(service.getPlayAction(), 1);
        assertEquals("Playing Mid", lastState());
        assertEquals(position, service.getCurrentPosition());
    }

    /** An interstitial helper as an ad integration would write one. */
    static class Interstitial extends InterstitialHelperBase {
        @Override protected int getState() { return AdState.RUN_AFTER_SHOW; }
        @Override protected boolean isReady() { return true; }
        @Override protected boolean canLoad(Context context) { return true; }
        @Override protected void load() { }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean showActivity(Activity activity) { return true; }
    }

    /** Hands the intent the helper started to the running service. */
    private void deliverStartedService() {
        // The helper does not call the service itself: it starts a service intent, which this
        // method takes from the shadow context and replays into the running controller;
        // assertNotNull fails when no intent was started.
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        controller.withIntent(started).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialPausesWhatPlaysAndResumesIt() {
        send(service.getPlayAction(), 0);
        // Cleared so that getNextStartedService() returns the helper's intent and not one started
        // earlier.
        shadowOf(context).clearStartedServices();

        Interstitial.startAudioService(context);
        deliverStartedService();
        assertEquals("Paused Low", lastState());
        // The paused item is kept in the static pendingItem until playIfPaused() resumes it, after
        // which it is null.
        assertEquals("Low", InterstitialHelperBase.pendingItem.title);

        Interstitial.playIfPaused();
        deliverStartedService();
        assertEquals("Playing Low", lastState());
        assertNull(InterstitialHelperBase.pendingItem);
    }
}
