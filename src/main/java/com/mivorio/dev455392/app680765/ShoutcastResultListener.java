package com.mivorio.dev455392.app680765;

final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {

	final AudioItem item;
	final Audio241045 this$0;

	ShoutcastResultListener(Audio241045 this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this$0.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		int i = responseCode;
		// Only response codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
		// dropped.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
