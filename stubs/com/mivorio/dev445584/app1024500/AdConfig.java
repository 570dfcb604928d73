// Stand-in for the ad service's settings: only the ad positions the screens name.
package com.mivorio.dev445584.app1024500;

public class AdConfig {

    /** Where on the screen an ad box sits. */
    public enum AdPosition {
        BANNER,
        CONTENT
    }
}
