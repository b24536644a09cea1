package com.mivorio.dev455392.app680765;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio241045 this$0;

	TrackInfoLoadedListener(Audio241045 this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings, so the dialog never
		// shows values from an earlier track.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for tracks handled here.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}
}
