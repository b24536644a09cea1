package com.mivorio.dev455392.app680765;

final class Audio226338ResultListener implements ShoutcastInfoTask.ResultListener {
	final Audio226338 audio;
	final AudioItem item;

	Audio226338ResultListener(Audio226338 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) { this.audio.showTrackInfo(this.item, info); }

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 mark the stream in lastBadHtml, so it is not looked up again;
		// every other code is ignored.
		switch (errorCode) {
			default:
				break;
			case -1:
			case -3:
				audio.lastBadHtml = item.uri;
				break;
		}
	}
}
