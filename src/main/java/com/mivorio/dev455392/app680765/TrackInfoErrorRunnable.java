/*
 * Reports a failed track-info lookup on audio by showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev455392.app680765;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio241045 audio;

	TrackInfoErrorRunnable(Audio241045 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
