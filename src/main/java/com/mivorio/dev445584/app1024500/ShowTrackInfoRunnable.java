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
        activity.clearTrackInfoState();
        activity.refreshTrackInfoViews();
        activity.trackTitle = item.title;
        String empty = "";
        activity.trackArtist = empty;
        activity.trackAlbum = empty;
        activity.trackYear = empty;
        activity.trackComment = empty;
        activity.trackDescription = item.description;
        activity.updateTrackInfoFields();
        activity.trackInfoDialogShown = true;
        activity.showDialog(2);
    }
}
