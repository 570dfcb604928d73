package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio585749 activity;

    ShowTrackInfoErrorRunnable(Audio585749 audio585749) {
        super();
        activity = audio585749;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
