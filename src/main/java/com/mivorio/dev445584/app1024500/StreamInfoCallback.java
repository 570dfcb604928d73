/*
 * Routes a SHOUTCAST status load back to the activity that asked for it, for the one AudioItem it
 * was created with.
 */
package com.mivorio.dev445584.app1024500;

final class StreamInfoCallback implements ShoutcastMetadataTask.LoadCallback {
    final Audio585743 activity;
    final AudioItem item;

    StreamInfoCallback(Audio585743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * After a failure, ShoutcastMetadataTask calls this right after onError with
     * ShoutcastInfo.empty(), so the item's info still shows.
     */
    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NO_PAGE and ERROR_PARSE record the URL; other codes leave lastBadHtml unchanged.
        if ((errorCode == ShoutcastMetadataTask.ERROR_NO_PAGE) || (errorCode == ShoutcastMetadataTask.ERROR_PARSE))
            this.activity.lastBadHtml = url;
    }
}
