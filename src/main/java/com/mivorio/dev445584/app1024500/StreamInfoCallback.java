package com.mivorio.dev445584.app1024500;

final class StreamInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio585743 activity;
    final AudioItem item;

    StreamInfoCallback(Audio585743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Passes the loaded info to the outer activity together with the item it was requested
        // for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; other codes leave lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadHtml = url;
    }
}
