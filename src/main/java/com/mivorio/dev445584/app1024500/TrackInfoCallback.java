/*
 * Takes the result of a track-info lookup for one audio item, copies it into the activity's
 * track-info fields and then shows dialog 2. Title and description always come from the item; only
 * artist, album and year come from the lookup.
 */
package com.mivorio.dev445584.app1024500;

/**
 * Callback for track info.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio585732 activity;
    final AudioItem item;

    TrackInfoCallback( Audio585732 activity, AudioItem item ) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and metadataTask cleared first, so the lookup is finished before
        // dialog 2 opens.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings rather than null in the three
        // fields.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
