/*
 * Applies a loaded TrackInfo for one AudioItem to Audio213353. Title and description come from the
 * item, and artist, album and year come from the TrackInfo. It then refreshes the adapter, sets
 * showingTrackInfo, shows the refresh action and opens dialog 2.
 */
package com.mivorio.dev455392.app680765;

final class Audio213353TrackInfoListener implements TrackInfoListener {
	final Audio213353 audio;
	final AudioItem item;

	Audio213353TrackInfoListener(Audio213353 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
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

		this.audio.refreshAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.showRefreshAction();
		this.audio.showDialog(2);
	}
}
