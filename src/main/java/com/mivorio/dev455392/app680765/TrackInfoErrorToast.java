/*
 * Runnable that removes owner's dialog 3 and shows the unable_to_get_track_info text as a long
 * toast, using owner as the Context.
 */
package com.mivorio.dev455392.app680765;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio239885 owner;

    TrackInfoErrorToast(Audio239885 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
