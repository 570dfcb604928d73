package com.mivorio.dev445584.app1024500;

/**
 * Sends stream-info results for one item to the activity; errors other than ERROR_NO_PAGE and
 * ERROR_PARSE are dropped without notice.
 */
final class TrackLoadCallback implements ShoutcastMetadataTask.LoadCallback
{
	// ====== MEMBER ATTRIBUTES
	//
	final Audio585741 owner;
	final AudioItem item;
	
	// ====== CONSTRUCTORS
	//
	TrackLoadCallback(final Audio585741 activity,final AudioItem loadedItem)
	{
		owner=activity;
		item=loadedItem;
	}

	//====== OVERRIDDEN METHODS
	//
	@Override
	public final void onResult(final ShoutcastInfo info)
	{
		owner.showTrackInfo(item,info);
	}
	
	@Override
	public final void onError(final String url,final int code)
	{
		// Only these two codes keep the stream's URL
		if((code==ShoutcastMetadataTask.ERROR_NO_PAGE) || (code==ShoutcastMetadataTask.ERROR_PARSE))
			owner.lastBadHtml=url;
	}
}
