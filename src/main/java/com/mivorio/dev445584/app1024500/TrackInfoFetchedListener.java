/*
 * Receives fetched track info for one item, fills the activity's track-info fields, clears the
 * running task and the pending track, and opens dialog 2.
 */
package com.mivorio.dev445584.app1024500;

final class TrackInfoFetchedListener implements TrackInfoListener {
	final Audio585744 audio;
	final AudioItem item;

	TrackInfoFetchedListener(Audio585744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// When info is null, artist, album and year become empty strings rather than nulls,
		// matching the fallback path.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
