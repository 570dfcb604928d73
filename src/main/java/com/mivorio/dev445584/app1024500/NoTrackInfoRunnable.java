/*
 * Replaces the "getting track info" dialog with the track-info dialog for an item that has no
 * fetched track info, filling the activity's track-info fields from the item alone and opening the
 * dialog scrolled to the top.
 */
package com.mivorio.dev445584.app1024500;

final class NoTrackInfoRunnable implements Runnable {
    final Audio585743 activity;
    final AudioItem item;

    NoTrackInfoRunnable(Audio585743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are kept, and every
        // other field is cleared.
        this.activity.removeDialog(Audio585743.DialogId.GETTING_TRACK_INFO_DIALOG);
        // Drops the activity's references to the lookup and its item, so neither outlives this
        // fallback.
        this.activity.metadataTask = null;
        this.activity.pendingAudioItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio585743.DialogId.TRACK_INFO_DIALOG);
    }
}
