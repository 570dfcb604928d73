/*
 * Runnable that fills the owner activity's track fields from the item's title and description,
 * blanks artist, album, year and stream fields, refreshes the playlist adapter, and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev445584.app1024500;

final class ShowTrackInfoTask implements Runnable
{
	// ====== MEMBER ATTRIBUTES
	//
	final Audio585741 owner;
	final AudioItem item;
	
	// ====== CONSTRUCTORS
	//
	ShowTrackInfoTask(final Audio585741 activity,final AudioItem loadedItem)
	{
		owner=activity;
		item=loadedItem;
	}
	
	//====== OVERRIDDEN METHODS
	//
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideBlink();
		owner.startRefreshAnimation();
		owner.trackTitle=item.title;
		owner.trackArtist="";
		owner.trackAlbum="";
		owner.trackYear="";
		owner.trackShoutcast="";
		owner.trackDescription=item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
