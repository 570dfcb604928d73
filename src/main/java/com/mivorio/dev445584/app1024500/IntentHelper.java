package com.mivorio.dev445584.app1024500;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links from the web screens in other apps, or in this one.
 */
public class IntentHelper {
    /** The page of its asset folder that a web screen opens, a path starting with "/". */
    static final String NAVIGATION_PAGE = "com.mivorio.dev445584.app1024500.NAVIGATION_PAGE";

    /**
     * Opens the URL in a browser. Throws ActivityNotFoundException when no app takes it.
     */
    public static void openUrlInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app link mivorio://screen/page: the screen the root screen lists under that class
     * name (in any case), at that page of its assets. False when no such screen opens.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        for (String screen : activity.getResources().getStringArray(R.array.activity_000_screens)) {
            if (screen.substring(screen.lastIndexOf('.') + 1).equalsIgnoreCase(uri.getHost())) {
                Intent intent = new Intent().setClassName(activity, screen);
                intent.putExtra(NAVIGATION_PAGE, uri.getPath());
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** An sms or smsto link as a message to write, offered in a chooser of the apps that send it. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), null);
    }
}
