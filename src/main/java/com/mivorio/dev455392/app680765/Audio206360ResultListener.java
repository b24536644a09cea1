package com.mivorio.dev455392.app680765;

/**
 * Hands Shoutcast metadata for the captured item back to the activity.
 */
final class Audio206360ResultListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Audio206360 audio;

    Audio206360ResultListener(Audio206360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes keep the offending response
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Overwrites any earlier response, so only the latest one is kept.
        audio.lastBadHtml = html;
    }
}
