/*
 * Shows track info when no metadata was fetched. It clears the pending lookup, takes the title and
 * description from the item, blanks the other fields, resets the scroll position and opens dialog
 * 2.
 */
package com.mivorio.dev445584.app1024500;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio585744 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio585744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
