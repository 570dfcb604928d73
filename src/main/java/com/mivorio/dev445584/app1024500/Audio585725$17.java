package com.mivorio.dev445584.app1024500;

/**
 * Fills the activity's now-playing fields for one item once track info arrives, then switches from
 * dialog 3 to dialog 2.
 */
final class Audio585725$17 implements TrackInfoListener {
	final Audio585725 outer;
	final AudioItem val$item;

	Audio585725$17(final Audio585725 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.itemTitle = this.val$item.title;
		// A null result yields empty strings, never nulls, for artist, album and genre.
		if (trackinfo != null) {
			this.outer.artist = trackinfo.artist;
			this.outer.album = trackinfo.album;
			this.outer.genre = trackinfo.year;
		}
		else {
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		// streamUrl is cleared and the item's URL goes into itemExtra instead.
		this.outer.streamUrl = "";
		this.outer.itemExtra = this.val$item.uri;
		this.outer.trackInfoScrollY = 0;
		// Every field and the loaded flag are set before dialog 2 is shown.
		this.outer.loaded = true;
		this.outer.pendingAudioItem = null;
		this.outer.showDialog(2);
	}
}
