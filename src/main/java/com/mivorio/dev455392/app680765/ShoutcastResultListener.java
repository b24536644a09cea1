/*
 * Receives a ShoutcastInfoTask outcome for one AudioItem and passes a result to
 * audio.showTrackInfo; on error it keeps the HTML in audio.lastBadHtml only for response codes -3
 * and -1.
 */
package com.mivorio.dev455392.app680765;

final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {

	final AudioItem item;
	final Audio241045 audio;

	ShoutcastResultListener(Audio241045 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
