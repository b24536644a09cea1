/*
 * Binds the shared player-screen tests to Audio241045, and also replaces the error toast text they
 * expect.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of the screen Audio241045, as its user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class Audio241045Test extends AudioPlayerScreenTestBase<Audio241045> {

    @Override
    Class<Audio241045> screenClass() {
        return Audio241045.class;
    }

    @Override
    String screenId() {
        return "Audio241045";
    }

    @Override
    Playlist managerPlaylist() {
        return Audio241045_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String errorToast(Activity screen, String title) {
        // This screen's failed-lookup toast is no_track_info_for_track with the track title filled
        // in, so the base test compares against that.
        return screen.getString(R.string.no_track_info_for_track, title);
    }

    @Override
    PlaylistStatus managerStatus(Activity screen) {
        return Audio241045_PlaylistManager.readStatus(screen);
    }
}
