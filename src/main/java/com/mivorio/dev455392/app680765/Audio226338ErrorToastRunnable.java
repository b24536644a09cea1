/*
 * Removes dialog 3 from the given Audio226338 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev455392.app680765;

import android.widget.Toast;

final class Audio226338ErrorToastRunnable implements Runnable {
	final Audio226338 audio;

	Audio226338ErrorToastRunnable(Audio226338 audio) { this.audio = audio; }

	@Override
	public final void run() {
		this.audio.removeDialog(3);

		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
