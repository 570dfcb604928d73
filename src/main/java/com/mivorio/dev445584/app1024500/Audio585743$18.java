package com.mivorio.dev445584.app1024500;

final class Audio585743$18 implements Runnable {
    final Audio585743 this$0;
    final AudioItem item;

    Audio585743$18(Audio585743 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are kept, and every
        // other field is cleared.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingAudioItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
