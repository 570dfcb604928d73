// Stand-in for the ad service: it loads no ad and leaves the screen's ad box empty.
package com.mivorio.dev445584.app1024500;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    /** Loads nothing; the ad box, which may be null, stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
    }
}
