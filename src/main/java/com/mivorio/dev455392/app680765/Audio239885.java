package com.mivorio.dev455392.app680765;

import android.app.Service;

/** A playlist screen that lists its tracks, plays a tapped one and shows a track's info. */
public class Audio239885 extends AudioListScreen {

    @Override
    String screenId() {
        return "Audio239885";
    }

    @Override
    int titleResId() {
        return R.string.Audio239885_activity_title;
    }

    @Override
    int rowLayoutResId() {
        return R.layout.audio_list_row_audio239885;
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio239885_track_files, R.array.Audio239885_track_titles,
                R.array.Audio239885_track_descriptions, R.array.Audio239885_track_types};
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio239885_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio239885_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio239885_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio239885_PlaylistManager.isLoading(this);
    }

    @Override
    ShoutcastInfoTask.ResultListener statusListener(AudioItem item) {
        return new ShoutcastLookupListener(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new EmptyTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorToast(this);
    }

    void resetTrackInfo() {
        forgetLookup();
    }

    void prepareTrackInfoDialog() {
        ensureTrackInfoView();
    }

    void updateTrackInfoViews() {
        fillTrackInfoView();
    }
}
