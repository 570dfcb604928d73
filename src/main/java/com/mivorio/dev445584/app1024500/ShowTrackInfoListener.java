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
        // Dialog 3 is removed, and the fields are filled before updateTrackInfoFields and
        // showDialog(2), which read them.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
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
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
    }
}
