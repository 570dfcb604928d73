package com.mivorio.dev445584.app1024500;

final class Audio585743$16 implements ShoutcastMetadataTask.LoadCallback {
    final Audio585743 this$0;
    final AudioItem item;

    Audio585743$16(Audio585743 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Passes the loaded info to the outer activity together with the item it was requested
        // for.
        this.this$0.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 record the HTML; other codes leave lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1))
            this.this$0.lastBadHtml = html;
    }
}
