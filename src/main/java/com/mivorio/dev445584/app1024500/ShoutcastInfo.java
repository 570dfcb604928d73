package com.mivorio.dev445584.app1024500;

/**
 * A SHOUTCAST stream's status, as its 7.html page gives it: current listeners, stream status
 * (0 = offline), peak, maximum and unique listeners, bitrate in kbps and the song playing.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for "no status known"; callers compare it with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
