/*
 * Fills Audio213353's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. First it removes dialog 3, stops the blinking and shows the refresh action. It
 * then refreshes the adapter, marks showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev455392.app680765;

final class Audio213353ShowTrackInfoRunnable implements Runnable {
	final Audio213353 audio;
	final AudioItem item;

	Audio213353ShowTrackInfoRunnable(Audio213353 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();

		this.audio.showRefreshAction();

		this.audio.trackInfoTitle = this.item.title;

		this.audio.trackInfoArtist = "";

		this.audio.trackInfoAlbum = "";

		this.audio.trackInfoYear = "";

		this.audio.trackInfoShoutcast = "";

		this.audio.trackInfoDescription = this.item.description;

		this.audio.refreshAdapter();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
