/*
 * Shared tests inherited by each player screen's test class, which supplies the screen class, id
 * and manager hooks. Each test opens a fresh screen and drives it as a user would, through row
 * taps, buttons, and the options and context menus. It then checks the audio service, the views,
 * toasts and started intents. Track-info tests wait for the lookup dialog. The ringtone test
 * registers a minimal media store provider and walks through the settings and storage permission
 * steps.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of a player screen (Audio206360, Audio213353, Audio241045), as its user reaches each. */
abstract class AudioPlayerScreenTestBase<A extends Activity> extends AudioScreenTestBase<A> {

    @Test
    public void firstStartExpandsAndSavesTheArraysAndALaterStartLoadsTheFile() throws Exception {
        // Broadcast names carry the screen id, e.g. P plus Audio206360.PlaylistManager.broadcast.
        // followed by the event name.
        String manager = P + screenId() + ".PlaylistManager.broadcast.";
        // Recording starts before the first open so the very first manager broadcasts are kept in
        // order.
        java.util.List<Intent> broadcasts = TestSupport.record(RuntimeEnvironment.getApplication(),
                manager + "PLAYLIST_LOADED", manager + "PLAYLIST_NOT_LOADED", manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_SAVED");
        A screen = open();
        assertTrue(screen.getFileStreamPath(screenId() + "_playlist.json").exists());
        assertEquals(manager + "PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        // With no saved file the load fails first, then the arrays are expanded.
        assertEquals(manager + "PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        close(screen);
        broadcasts.clear();

        open();
        assertEquals(manager + "PLAYLIST_LOADED", broadcasts.get(0).getAction());
        // The second start reads the saved file and never expands.
        assertFalse(broadcasts.toString().contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimes() throws Exception {
        A screen = open();
        tapRow(screen, 1);
        assertTrue(audio().isPlaying());
        assertEquals("Middle tone", audio().getCurrentItem().title);
        assertEquals("Middle tone", text(screen, R.id.track_title));
        // 0:01 is the m:ss form of a total between 1000 and 1999 ms, e.g. 1500 ms gives 1 s.
        assertEquals("0:01", text(screen, R.id.time_total));
        // While playing, the pause button is the one shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(list(screen).findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNext() throws Exception {
        A screen = open();
        click(screen, R.id.play);
        // Play with no track chosen starts the first row.
        assertEquals("Playing Low tone", audio().getPlaybackState() + " " + audio().getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Middle tone", audio().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Low tone", audio().getCurrentItem().title);
        click(screen, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(audio().isPlaying());
        menu(screen, R.id.stop);
        assertTrue(audio().isStopped());
        // Once stopped the title is blanked.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void theSeekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        A screen = open();
        tapRow(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar runs from 0 to 1000.
        assertEquals(1000, seekBar.getMax());
        // A user-made change to 600; the looper is idled so any work it posts runs before the
        // check.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio().getCurrentPosition() >= 600);
        // The clock reads 0:00, which is the m:ss form of any position under 1000 ms.
        assertEquals("0:00", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second later the time view's visibility has changed, which is the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(screen, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());

        // A screen left while paused blinks no more.
        click(screen, R.id.pause);
        close(screen);
        int left = time.getVisibility();
        // Three steps of 250 ms, 750 ms in all, and the visibility never changes.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(left, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKeptAcrossStarts() throws Exception {
        A screen = open();
        menu(screen, R.id.shuffle_mode_on);
        // The first tap sets repeat to the current song. The second, before closing, leaves it at
        // all tracks, as the later start shows.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        close(screen);

        A later = open();
        tapRow(later, 0);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        ImageButton repeat = later.findViewById(R.id.indicator_repeat);
        // The repeat indicator shows the drawable for all-track repeat.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Tapping the shuffle indicator turns shuffle off and says so in a toast.
        click(later, R.id.indicator_shuffle);
        assertEquals(later.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio().getPlaylistMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        A screen = open();
        long saved = screen.getFileStreamPath(screenId() + "_playlist.json").lastModified();
        // The pause lets the rewritten file get a later modification time than the saved one.
        Thread.sleep(20);
        menu(screen, R.id.refresh);
        host.await(() -> managerStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(screen.getFileStreamPath(screenId() + "_playlist.json").lastModified() > saved);
        // All four tracks are back after the new expansion.
        assertEquals(4, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsWhatPlays() throws Exception {
        A screen = open();
        tapRow(screen, 3);
        menu(screen, R.id.share);
        Intent share = nextActivity(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 3 is the live stream, whose address is the stream_server_live_url string.
        assertEquals("Listening to Live stream " + screen.getString(R.string.stream_server_live_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        A screen = open();
        menu(screen, R.id.goto_current_track);
        // Before any track plays there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(screen, 3);
        // The list is made short enough to show only the first rows.
        RecyclerView list = list(screen);
        // The list is made 100 px high, too short to hold row 3; settle lets it lay out again.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        list.scrollToPosition(0);
        host.settle(100);
        assertEquals(null, list.findViewHolderForAdapterPosition(3));
        menu(screen, R.id.goto_current_track);
        // The menu item scrolled row 3 into view, so its holder now exists.
        assertTrue(list.findViewHolderForAdapterPosition(3) != null);
    }

    // Robolectric prepares a managed dialog only when it creates it, so each lookup gets a screen of its own.

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The device's media: any asset read at an offset holds these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // All three tags sit on the one data source that every offset read of an asset maps to.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        A screen = open();
        contextMenu(screen, 6, 0);
        Dialog info = awaitTrackInfo("Low tone");
        assertEquals("Tone maker Tones 2026", text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
        // The year row shows because a year tag is present.
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A short tone at 330 Hz", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileReadsItsHeaders() throws Exception {
        A screen = open();
        contextMenu(screen, 6, 2);
        // For a plain remote file the status text stays empty.
        assertEquals("", text(awaitTrackInfo("High tone"), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamReadsItsServersStatusPage() throws Exception {
        A screen = open();
        contextMenu(screen, 6, 3);
        // The status page names the tone on the air under the track's title.
        Dialog info = awaitTrackInfo("Live stream");
        assertTrue(text(info, R.id.title_text).contains("tone_"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The listener limit is formatted into metadata_max_listeners with
        // StreamServer.MAX_LISTENERS.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
    }

    @Test
    public void trackInfoOfAMissingAssetEndsInTheErrorToast() throws Exception {
        A screen = open();
        // The manager's playlist is the one the screen shows, so changing item 0 here makes its
        // lookup fail.
        managerPlaylist().getItem(0).uri = "missing.wav";
        contextMenu(screen, 6, 0);
        // The expected toast comes from errorToast, which a screen's test class may override.
        assertEquals(errorToast(screen, "Low tone"), ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed.
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }

    /** The device's media store, as far as setting a sound reaches it: it keeps what is added. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every inserted row, in order; a row's id is its position plus one.
         */
        final List<ContentValues> added = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // The first insert returns id 1, the second id 2, and so on.
            return ContentUris.withAppendedId(uri, added.size());
        }
        @Override public String getType(Uri uri) {
            // Maps the id back to its row, e.g. id 1 reads added.get(0), and answers with the
            // stored MIME type.
            return added.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Queries, deletes and updates are not served; they return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsIt() throws Exception {
        // External storage is reported as mounted, so it is available for the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the MediaStore authority, so the app's media inserts land in this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        A screen = open();
        // WRITE_SETTINGS is refused at first, so the app has to send the user to the settings
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 1 is the Middle tone track; the chosen entry sets it as a sound after the
        // confirmation dialog that follows.
        contextMenu(screen, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the permission is allowed, returning from settings leads the screen to ask for
        // storage permission.
        shadowOf(screen).receiveResult(settings, 0, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed back by hand with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Waits until the default ringtone has been set.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals(Boolean.TRUE, media.added.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The stored path ends in tone_mid.wav, the file of row 1.
        assertTrue(new File(media.added.get(0).getAsString(MediaStore.MediaColumns.DATA)).getName().equals("tone_mid.wav"));
    }
}
