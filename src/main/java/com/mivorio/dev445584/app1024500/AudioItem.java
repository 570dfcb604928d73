package com.mivorio.dev445584.app1024500;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The location (uri) is either a path relative to the playlist's asset
 * folder or an http(s) URL. It is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in the screens' track_types string-arrays (lower case there).
     * PLAYLIST (a remote .m3u or .pls list) and PODCAST (an RSS feed) entries are expanded into the
     * tracks they list.
     */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST, PODCAST;

        /** A live stream has no end and no length; it is played but never downloaded. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }

        public static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track"; it matches no track, not even itself. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A bundled track: its location has no scheme and lies in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && uri.indexOf(':') < 0;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that the cache service can fetch; live streams are not. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Same track: same location, type, title and description. */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
