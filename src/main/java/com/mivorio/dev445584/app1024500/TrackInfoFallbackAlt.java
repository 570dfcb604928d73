/*
 * Does the same job as TrackInfoFallback for Audio585738. It clears pendingItem, blanks every
 * field except the title and description, and shows dialog 2.
 */
package com.mivorio.dev445584.app1024500;

/**
 * Track info fallback. Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallbackAlt implements Runnable {
    final Audio585738 activity;
    final AudioItem item;

    TrackInfoFallbackAlt( Audio585738 activity, AudioItem item ) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // These empty strings match what TrackInfoCallbackAlt stores when its lookup returns null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
