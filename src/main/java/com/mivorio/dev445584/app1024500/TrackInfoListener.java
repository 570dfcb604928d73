package com.mivorio.dev445584.app1024500;

/** Receives the tags read by AssetMetadataTask or RemoteMetadataTask, on the main thread. */
public interface TrackInfoListener {
    /** info is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
