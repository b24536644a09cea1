package com.mivorio.dev455392.app680765;

import android.widget.Toast;

final class Audio206360ErrorToastRunnable implements Runnable {
    final Audio206360 audio;

    Audio206360ErrorToastRunnable(Audio206360 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dismisses dialog 3 without opening dialog 2.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
