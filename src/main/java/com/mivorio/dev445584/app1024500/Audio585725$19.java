package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. Must run on a thread with a Looper, as Toast requires.
 */
final class Audio585725$19 implements Runnable {
	final Audio585725 outer;

	Audio585725$19(final Audio585725 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
