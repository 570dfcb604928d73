package com.mivorio.dev445584.app1024500;

import android.net.Uri;

/**
 * Makes the Uris that the web screens hand to other apps.
 */
public class IntentFactory {

    /**
     * The Uri for an intent of the given kind. The kind is a tag of the caller's; the Uri keeps
     * its scheme, which the about:blank replay reads back.
     */
    public static Uri createUri(Uri uri, int kind) {
        return uri;
    }

    /** The Uri a browser opens: a link without a scheme becomes an http link. */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri;
    }
}
