/*
 * Shows an item's track info with no fetched metadata. It removes dialog 3, clears the activity's
 * loader and pending item, sets the title and description with the other fields blank, then opens
 * dialog 2.
 */
package com.mivorio.dev445584.app1024500;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio585749 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio585749 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataLoader = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // This comes after every field is set, so anything dialog 2 reads from them belongs to
        // this item.
        activity.showDialog(2);
    }
}
