/*
 * Passes a Shoutcast lookup result for one AudioItem to Audio213353.onTrackInfoLoaded. On error it
 * stores the returned HTML in lastBadHtml, but only for codes -1 and -3.
 */
package com.mivorio.dev455392.app680765;

final class Audio213353ResultListener implements ShoutcastInfoTask.ResultListener {
	final Audio213353 audio;
	final AudioItem item;

	Audio213353ResultListener(Audio213353 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) { this.audio.onTrackInfoLoaded(this.item, info); }

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			default:
				break;
			case -1:
			case -3:
				audio.lastBadHtml = html;
				break;
		}
	}
}
