package com.mivorio.dev445584.app1024500;

/** Tags read from an audio file; each one is null when the file does not carry it. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
