package com.mivorio.dev455392.app680765;

import android.widget.Toast;

final class Audio206360$19 implements Runnable {
    final Audio206360 this$0;

    Audio206360$19(Audio206360 audio206360) {
        this$0 = audio206360;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dismisses dialog 3 without opening dialog 2; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
