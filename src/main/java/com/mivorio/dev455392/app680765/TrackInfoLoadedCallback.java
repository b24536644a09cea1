/*
 * Listener that fills owner's track-info fields from the loaded info and item, refreshes the
 * views, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev455392.app680765;

final class TrackInfoLoadedCallback implements TrackInfoListener {
    final Audio239885 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio239885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year, so item's
        // title and description always appear.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }

        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, whereas EmptyTrackInfoTask
        // prepares it before setting the fields.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
