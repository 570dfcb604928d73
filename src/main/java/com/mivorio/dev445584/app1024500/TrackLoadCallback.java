package com.mivorio.dev445584.app1024500;

/**
 * Sends stream-info results for one item to the activity; errors with any other status code are
 * dropped without notice.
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
	public final void onError(final String error,final int status)
	{
		// Only these two status codes keep the error text
		if((status==-3) || (status==-1))
			owner.lastBadHtml=error;
	}
}
