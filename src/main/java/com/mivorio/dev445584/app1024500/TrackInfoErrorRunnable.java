/*
 * Removes dialog 3 from the Audio585744 activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio585744 audio;

	TrackInfoErrorRunnable(Audio585744 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
