/*
 * When run, removes the activity's dialog 3 and shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio585749 activity;

    ShowTrackInfoErrorRunnable(Audio585749 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
