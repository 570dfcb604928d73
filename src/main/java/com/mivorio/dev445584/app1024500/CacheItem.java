package com.mivorio.dev445584.app1024500;

/**
 * One entry of the audio cache index (AudioCacheMap), kept under the URI of its track.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemState state = CacheItemState.NONE;
    /** The name of the track's file in AudioCacheMap.getDirectory(); null until a download is started. */
    public String fileName;
    /** Set once the file is complete: only a kept file counts as cached. */
    public boolean isProtected;
    /** The playback position stored for the track. */
    public int playbackPosition;

    /**
     * A fresh entry that is in no map: what a key without an entry reads as.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
