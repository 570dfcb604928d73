/*
 * Links a ShoutcastMetadataTask to the Audio585744 activity for one item, passing results to
 * showTrackInfo.
 */
package com.mivorio.dev445584.app1024500;

import com.mivorio.dev445584.app1024500.ShoutcastMetadataTask.LoadCallback;

final class TrackInfoLoadCallback implements LoadCallback {
	final Audio585744 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio585744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_NO_PAGE and ERROR_PARSE keep the stream's URL. Other failures are ignored.
		if (code == ShoutcastMetadataTask.ERROR_NO_PAGE || code == ShoutcastMetadataTask.ERROR_PARSE) {
			audio.lastBadHtml = url;
		}
	}
}
