package com.mivorio.dev455392.app680765;

/**
 * Dismisses dialog 3 and opens dialog 2 once a lookup finishes.
 */
final class Audio206360$17 implements TrackInfoListener {
    final AudioItem val$ai;
    final Audio206360 this$0;

    Audio206360$17(Audio206360 audio206360, AudioItem audioitem) {
        this$0 = audio206360;
        val$ai = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.stopBlink();
        this$0.trackInfoTitle = val$ai.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared; title and description come from the item itself.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showRefreshProgress();
        this$0.showDialog(2);
    }
}
