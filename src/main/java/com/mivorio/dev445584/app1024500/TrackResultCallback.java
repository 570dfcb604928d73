package com.mivorio.dev445584.app1024500;

/**
 * Callback for a stream's SHOUTCAST status.
 */
final class TrackResultCallback implements ShoutcastMetadataTask.LoadCallback {

    final Audio585732 activity;
    final AudioItem item;
 
 	TrackResultCallback( Audio585732 activity, AudioItem item ) {
		super();
        this.activity = activity;
        this.item = item;
	}

	
	/**
	 * Passes the result to the activity together with the item this callback was created for.
	 */
	@Override
	public final void onResult(final ShoutcastInfo info) {
        activity.fetchTrackInfo( item, info );

	}

	@Override
	public final void onError(final String url, int code) {
		// Only these two codes keep the stream's URL.
		if (code == ShoutcastMetadataTask.ERROR_NO_PAGE || code == ShoutcastMetadataTask.ERROR_PARSE) {
			// Any other failure code leaves the stored URL as it was.
			activity.lastMetadataHtml = url;
		}
	}

}
