/*
 * When run, removes the activity's getting-track-info progress dialog, then shows a long toast
 * saying the track info could not be got.
 */
package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio585743 activity;

    UnableToGetTrackInfoRunnable(Audio585743 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio585743.DialogId.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
