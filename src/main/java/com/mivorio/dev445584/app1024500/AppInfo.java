package com.mivorio.dev445584.app1024500;

import android.content.Context;

/**
 * Facts about the app that the screens look up once.
 */
public class AppInfo {

    /**
     * The string resource of the app's name, the label the manifest gives the application.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
