/*
 * Applies a loaded TrackInfo for one AudioItem to Audio226338. Title and description come from the
 * item, and artist, album and year come from the TrackInfo. It then calls prepareTrackInfo, sets
 * showingTrackInfo, shows the track-info views and opens dialog 2.
 */
package com.mivorio.dev455392.app680765;

final class Audio226338TrackInfoListener implements TrackInfoListener {
	final Audio226338 audio;
	final AudioItem item;

	Audio226338TrackInfoListener(Audio226338 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.stopRefreshProgress();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;

			this.audio.trackInfoAlbum = trackInfo.album;

			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.prepareTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showTrackInfoViews();
		this.audio.showDialog(2);
	}
}
