package com.mivorio.dev455392.app680765;

/**
 * Opens dialog 2 with only the item's title and description, all looked-up fields cleared.
 */
final class Audio206360$18 implements Runnable {
    final AudioItem val$ai;
    final Audio206360 this$0;

    Audio206360$18(Audio206360 audio206360, AudioItem audioitem) {
        this$0 = audio206360;
        val$ai = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopBlink();
        this$0.showRefreshProgress();
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
