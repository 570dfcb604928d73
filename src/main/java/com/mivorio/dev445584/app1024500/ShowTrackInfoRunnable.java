package com.mivorio.dev445584.app1024500;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio585749 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio585749 audio585749, AudioItem audioitem) {
        super();
        activity = audio585749;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataLoader = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        String empty = "";
        activity.trackInfoArtist = empty;
        activity.trackInfoAlbum = empty;
        activity.trackInfoYear = empty;
        activity.trackInfoShoutcast = empty;
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
