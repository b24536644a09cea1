package com.mivorio.dev455392.app680765;

import android.app.Service;

/** A playlist screen that lists its tracks, plays a tapped one and shows a track's info. */
public class Audio226338 extends AudioListScreen {

    @Override
    String screenId() {
        return "Audio226338";
    }

    @Override
    int titleResId() {
        return R.string.Audio226338_activity_title;
    }

    @Override
    int rowLayoutResId() {
        return R.layout.audio_list_row_audio226338;
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.Audio226338_track_files, R.array.Audio226338_track_titles,
                R.array.Audio226338_track_descriptions, R.array.Audio226338_track_types};
    }

    @Override
    Class<? extends Service> managerClass() {
        return Audio226338_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio226338_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio226338_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audio226338_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ShoutcastInfoTask.ResultListener statusListener(AudioItem item) {
        return new Audio226338ResultListener(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new Audio226338TrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio226338ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio226338ErrorToastRunnable(this);
    }

    void stopRefreshProgress() {
        forgetLookup();
    }

    void showTrackInfoViews() {
        ensureTrackInfoView();
    }

    void prepareTrackInfo() {
        fillTrackInfoView();
    }
}
