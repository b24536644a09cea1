/*
 * Binds the shared player-screen tests to Audio213353, whose hooks return its class, its id and
 * its manager.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of the screen Audio213353, as its user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Audio213353Test extends AudioPlayerScreenTestBase<Audio213353> {

    @Override
    Class<Audio213353> screenClass() {
        return Audio213353.class;
    }

    @Override
    String screenId() {
        return "Audio213353";
    }

    @Override
    Playlist managerPlaylist() {
        // Tests edit this shared playlist to change what the screen shows.
        return Audio213353_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus(Activity screen) {
        return Audio213353_PlaylistManager.readStatus(screen);
    }
}
