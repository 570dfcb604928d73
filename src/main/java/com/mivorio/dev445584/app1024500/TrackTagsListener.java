/*
 * When the tags for one AudioItem arrive, this closes the progress dialog and opens the track info
 * dialog. It first fills the activity's trackInfo fields from the tags and the item, and resets
 * the scroll and pending state.
 */
package com.mivorio.dev445584.app1024500;

final class TrackTagsListener implements TrackInfoListener {
    final Audio585743 activity;
    final AudioItem item;

    TrackTagsListener(Audio585743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio585743.DialogId.GETTING_TRACK_INFO_DIALOG);
        // The task has delivered its result, so the activity no longer holds it.
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingAudioItem = null;
        this.activity.showDialog(Audio585743.DialogId.TRACK_INFO_DIALOG);
    }
}
