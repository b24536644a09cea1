/*
 * Shows track info for an item that has no fetched metadata: title and description come from the
 * item, the other fields are set to empty strings, and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev455392.app680765;

final class ShowEmptyTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio241045 audio;

	ShowEmptyTrackInfoRunnable(Audio241045 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.startRefreshAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
