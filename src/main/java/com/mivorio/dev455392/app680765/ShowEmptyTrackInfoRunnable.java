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
		Audio241045.access$5300(this$0);
		Audio241045.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio241045.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
