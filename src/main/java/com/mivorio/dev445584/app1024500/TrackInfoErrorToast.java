package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

/**
 * Runnable to display error toast if some error getting track info.
 */
final class TrackInfoErrorToast implements Runnable {

    final Audio585732 activity;

    TrackInfoErrorToast( Audio585732 activity ) {
        super();
        this.activity = activity;
    }

	/**
	 * Only removes dialog 3 and shows the toast; unlike the fallback, the metadata task is not cleared.
	 */
	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}	
}
