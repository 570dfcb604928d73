package com.mivorio.dev445584.app1024500;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio585749 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio585749 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, and the fields are filled before
        // showDialog(2), which read them.
        activity.removeDialog(3);
        activity.metadataLoader = null;
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // Without track info, artist, album and year are blank. The SHOUTCAST text is blank
            // either way.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
