package com.mivorio.dev455392.app680765;

/**
 * Hands Shoutcast metadata for the captured item back to the activity.
 */
final class Audio206360$16 implements ShoutcastInfoTask.ResultListener {
    final AudioItem val$ai;
    final Audio206360 this$0;

    Audio206360$16(Audio206360 audio206360, AudioItem audioitem) {
        this$0 = audio206360;
        val$ai = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$ai, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these two error codes keep the offending response
        if (i != -3 && i != -1) {
            return;
        }
        // Overwrites any earlier response, so only the latest one is kept.
        this$0.lastBadHtml = s;
    }
}
