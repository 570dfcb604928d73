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
	public final void onError(String errorHtml, int messageId) {
		// Only message ids -3 and -1 keep the returned HTML. Other failures are ignored.
		if (messageId == -3 || messageId == -1) {
			audio.lastBadHtml = errorHtml;
		}
	}
}
