/*
 * Runnable that replaces owner's dialog 3 with dialog 2, filling the track-info fields from item's
 * title and description only and leaving artist, album, year and Shoutcast text empty.
 */
package com.mivorio.dev455392.app680765;

final class EmptyTrackInfoTask implements Runnable {
    final Audio239885 owner;
    final AudioItem item;

    EmptyTrackInfoTask(Audio239885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, so dialog 2 shows this item's
        // values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
