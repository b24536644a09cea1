package com.mivorio.dev455392.app680765;

/**
 * Dismisses dialog 3 and opens dialog 2 once a lookup finishes.
 */
final class Audio206360TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio206360 audio;

    Audio206360TrackInfoListener(Audio206360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopBlink();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared; title and description come from the item itself.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showRefreshProgress();
        audio.showDialog(2);
    }
}
