package com.mivorio.dev455392.app680765;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio241045 this$0;

	TrackInfoErrorRunnable(Audio241045 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
