package com.mivorio.dev445584.app1024500;

/**
 * Fills the same fields as the track-info listener but with empty artist, album and genre. Here
 * the pending item is cleared before the fields are set.
 */
final class Audio585725$18 implements Runnable {
	final Audio585725 outer;
	final AudioItem val$item;

	Audio585725$18(final Audio585725 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.pendingAudioItem = null;
		this.outer.itemTitle = this.val$item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.streamUrl = "";
		this.outer.itemExtra = this.val$item.uri;
		this.outer.trackInfoScrollY = 0;
		this.outer.loaded = true;
		this.outer.showDialog(2);
	}
}
