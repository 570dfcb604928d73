package com.mivorio.dev445584.app1024500;

final class TrackInfoFetchedListener implements TrackInfoListener {
	final Audio585744 audio;
	final AudioItem item;

	TrackInfoFetchedListener(Audio585744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. When info is null the dialog still
		// appears, with artist, album and year left blank.
		audio.removeDialog(3);
		Audio585744.access$4500(audio);
		audio.trackInfoTitle = item.title;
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
		Audio585744.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio585744.access$4700(audio);
		audio.showDialog(2);
	}
}
