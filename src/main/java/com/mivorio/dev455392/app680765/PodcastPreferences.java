package com.mivorio.dev455392.app680765;

import android.content.Context;

/** The screens' player settings; there is one player, the streaming AudioService. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
