/*
 * Binds the shared player-screen tests to Audio206360 and its own playlist manager.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of the screen Audio206360, as its user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Audio206360Test extends AudioPlayerScreenTestBase<Audio206360> {

    @Override
    Class<Audio206360> screenClass() {
        return Audio206360.class;
    }

    @Override
    String screenId() {
        return "Audio206360";
    }

    @Override
    Playlist managerPlaylist() {
        // The manager's static current playlist, so tests can read or change the items the screen
        // shows.
        return Audio206360_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus(Activity screen) {
        // The manager's status, read through readStatus for this screen.
        return Audio206360_PlaylistManager.readStatus(screen);
    }
}
