/*
 * Receives tag lookup results for one item and shows them in the owner activity. Artist, album and
 * year come from the TrackInfo, or are blanked when it is null, and title and description come
 * from the item. Then dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev445584.app1024500;

final class TrackTagCallback implements TrackInfoListener
{
	// ====== MEMBER ATTRIBUTES
	//
	final Audio585741 owner;
	final AudioItem item;
	
	// ====== CONSTRUCTORS
	//
	TrackTagCallback(final Audio585741 activity,final AudioItem loadedItem)
	{
		owner=activity;
		item=loadedItem;
	}
	
	//====== OVERRIDDEN METHODS
	//
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.hideBlink();
		owner.trackTitle=item.title;
		if(info!=null)
		{
			owner.trackArtist=info.artist;
			owner.trackAlbum=info.album;
			owner.trackYear=info.year;
		}
		else
		{
			owner.trackArtist="";
			owner.trackAlbum="";
			owner.trackYear="";
		}
		owner.trackShoutcast="";
		owner.trackDescription=item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo=true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
