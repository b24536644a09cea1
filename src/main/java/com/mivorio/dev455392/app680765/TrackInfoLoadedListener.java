/*
 * Fills audio's track-info fields when a lookup for one AudioItem finishes, then refreshes the
 * list and shows dialog 2.
 */
package com.mivorio.dev455392.app680765;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio241045 audio;

	TrackInfoLoadedListener(Audio241045 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.startRefreshAnimation();
		audio.showDialog(2);
	}
}
