/*
 * Binds the shared list-screen tests to Audio239885. Unlike the other screens, its manager's
 * status comes from loadStatus rather than readStatus.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio239885Test extends AudioListScreenTestBase<Audio239885> {

    @Override
    Class<Audio239885> screenClass() {
        return Audio239885.class;
    }

    @Override
    String screenId() {
        return "Audio239885";
    }

    @Override
    Playlist managerPlaylist() {
        return Audio239885_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus(Activity screen) {
        return Audio239885_PlaylistManager.loadStatus(screen);
    }
}
