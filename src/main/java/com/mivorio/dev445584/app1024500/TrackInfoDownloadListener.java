package com.mivorio.dev445584.app1024500;

final class TrackInfoDownloadListener implements ShoutcastMetadataTask.LoadCallback {
    final Audio585749 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio585749 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
		activity.loadTrackInfo(item, result);
	}

    @Override
    public final void onError(String url, int code) {
    	// Only the two lasting codes keep the stream's URL in lastBadHtml; every other error is dropped
    	// without notice.
    	if ((code == ShoutcastMetadataTask.ERROR_NO_PAGE) || (code == ShoutcastMetadataTask.ERROR_PARSE)) {
			activity.lastBadHtml = url;
		}
	}
}
