package com.mivorio.dev455392.app680765;

final class ShowEmptyTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio241045 this$0;

	ShowEmptyTrackInfoRunnable(Audio241045 this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.startRefreshAnimation();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
