package com.mivorio.dev445584.app1024500;

/**
 * Fills the same fields as the track-info listener but with empty artist, album and genre. Here
 * access$4700 runs before the fields are set.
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
		Audio585725.access$4500(this.outer);
		Audio585725.access$4700(this.outer);
		this.outer.itemTitle = this.val$item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.streamUrl = "";
		this.outer.itemExtra = this.val$item.url;
		Audio585725.access$4300(this.outer);
		this.outer.loaded = true;
		this.outer.showDialog(2);
	}
}
