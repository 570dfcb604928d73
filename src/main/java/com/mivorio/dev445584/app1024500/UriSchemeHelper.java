package com.mivorio.dev445584.app1024500;

import android.net.Uri;

/**
 * Tells the web screens what a link is and how to show it in a message.
 */
public class UriSchemeHelper {
    /** The scheme of this app's own links, mivorio://screen/page. */
    static final String APP_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 60;

    /** True for a link into this app, which IntentHelper.openAppLink opens. */
    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** The link as the user reads it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a display text so that it fits a toast. */
    public static String sanitize(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** The tel: link to hand to the dialer: its number alone, without a "//" before it. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** True for a link that no other app can open, so the WebView loads it itself: a file or about: page. */
    public static boolean isUnsupported(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }
}
