package com.mivorio.dev455392.app680765;

/**
 * Opens dialog 2 with only the item's title and description, all looked-up fields cleared.
 */
final class Audio206360ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio206360 audio;

    Audio206360ShowTrackInfoRunnable(Audio206360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlink();
        audio.showRefreshProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
