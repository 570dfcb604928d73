package com.mivorio.dev445584.app1024500;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio585749 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio585749 audio585749, AudioItem audioitem) {
        super();
        activity = audio585749;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed, and the fields are filled before
        // showDialog(2), which read them.
        activity.removeDialog(3);
        activity.metadataLoader = null;
        activity.trackInfoTitle = item.title;
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            // Without track info, artist, album and year are blank. The comment is blank either
            // way.
            String empty = "";
            activity.trackInfoArtist = empty;
            activity.trackInfoAlbum = empty;
            activity.trackInfoYear = empty;
        }
        String empty = "";
        activity.trackInfoShoutcast = empty;
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
