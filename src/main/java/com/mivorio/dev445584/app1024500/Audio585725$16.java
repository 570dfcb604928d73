package com.mivorio.dev445584.app1024500;

/**
 * Receives the remote metadata result for one item and hands it to the activity.
 */
final class Audio585725$16 implements ShoutcastMetadataTask.LoadCallback {
	final Audio585725 outer;
	final AudioItem val$item;

	Audio585725$16(final Audio585725 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.outer.showTrackInfo(this.val$item, shoutcastInfo);
	}

	@Override
	public final void onError(final String err, final int errType) {
		// Only these error types keep the message.
		if (errType == -3 || errType == -1) {
			// For any other error type errorMessage keeps its previous value.
			this.outer.errorMessage = err;
		}
	}
}
