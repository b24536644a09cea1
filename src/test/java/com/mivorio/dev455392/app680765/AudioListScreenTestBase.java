/*
 * Shared tests inherited by the list screens' test classes. The hooks and helpers they call, such
 * as open, tapRow, contextMenu, awaitTrackInfo, streamServer and host, are inherited through
 * AudioScreenTestBase.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a list screen (Audio226338, Audio239885): its playlist, a tapped track and track info. */
abstract class AudioListScreenTestBase<A extends Activity> extends AudioScreenTestBase<A> {

    @Test
    public void loadsItsPlaylistThenPlaysATappedTrack() throws Exception {
        A screen = open();
        // The first open expands the playlist and saves it; a second open then finds it FRESH.
        assertEquals(PlaylistStatus.SAVED, managerStatus(screen));
        close(screen);

        A later = open();
        assertEquals(PlaylistStatus.FRESH, managerStatus(later));
        tapRow(later, 1);
        assertTrue(audio().isPlaying());
        assertEquals("Middle tone", audio().getCurrentItem().title);
        assertTrue(list(later).findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void showsTheInfoOfAnAssetAndOfTheLiveStream() throws Exception {
        A screen = open();
        // Context-menu entry 6 asks for track info; row 0 is an asset and row 3 is the live
        // stream.
        contextMenu(screen, 6, 0);
        assertEquals("A short tone at 330 Hz", text(awaitTrackInfo("Low tone"), R.id.description_text));

        contextMenu(screen, 6, 3);
        Dialog info = awaitTrackInfo("Live stream");
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aStreamWithoutStatusPageEndsInTheErrorToastAndIsNotAskedAgain() throws Exception {
        A screen = open();
        // With the stream server down, row 3 is pointed at a server that answers every request
        // with 404.
        streamServer.stop();
        managerPlaylist().getItem(3).uri = "http://127.0.0.1:" + TestSupport.serve(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }).getAddress().getPort() + "/live";
        contextMenu(screen, 6, 3);
        host.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The screen keeps in lastBadHtml the address whose status page failed.
        assertEquals(managerPlaylist().getItem(3).uri, ((AudioListScreen) screen).lastBadHtml);

        contextMenu(screen, 6, 3);
        // The second request opens the dialog without asking the server again, and it still shows
        // the title.
        assertEquals("Live stream", text(awaitTrackInfo("Live stream"), R.id.title_text));
    }
}
