/*
 * Binds the shared list-screen tests to Audio226338. The hooks return its class, its id string,
 * and its manager's playlist and status, the status read through readStatus.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio226338Test extends AudioListScreenTestBase<Audio226338> {

    @Override
    Class<Audio226338> screenClass() {
        return Audio226338.class;
    }

    @Override
    String screenId() {
        return "Audio226338";
    }

    @Override
    Playlist managerPlaylist() {
        return Audio226338_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus(Activity screen) {
        return Audio226338_PlaylistManager.readStatus(screen);
    }
}
