package com.mivorio.dev445584.app1024500;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, with the current track, the shuffled play order and the shuffle
 * and repeat modes. The id is the class name of the screen that owns it; the title is the name of
 * its asset folder, which bundled tracks are read from. Playlists come from PlaylistBuilder (the
 * screen's string-arrays), from PlaylistExpander (remote lists and feeds fetched) and from
 * PlaylistLoader (the JSON file in the app's files folder).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /** When the playlist was built or expanded (epoch ms); the age test of a load uses it. */
    public long timestamp;

    /** The string-arrays the playlist was built or expanded from. */
    public String[] files, titles, descriptions, trackTypes;

    /** What an expanded list or feed tells about itself. */
    public String description, imageUrl, author, link, album, genre, header, baseUrl;

    public AudioItem.TrackType defaultTrackType;
    public PlayerType defaultPlayerType = PlayerType.STREAM;
    public String defaultPlaylistType;
    public boolean looping;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** The play order under SHUFFLE (item indices); null until shuffled. */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = title;
        this.timestamp = System.currentTimeMillis();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the item at index (the audio cache's key), or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same id. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Both play in the same order, so shuffling one need not shuffle the other. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Waits for a playlist handover to AudioService that runs on a manager's worker thread, so
     * that a comparison with the service's playlist sees it whole.
     */
    public static synchronized void prepareCompare() {
    }

    /** A new random play order; the items keep their places in the list. */
    public void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /** The item index at play position, following the shuffle mode. */
    private int playOrder(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** The play position of the current item, -1 if none. */
    private int playPosition() {
        for (int position = 0; isValidIndex(currentIndex) && position < items.size(); position++) {
            if (playOrder(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end ALL_TRACKS starts again and the other
     * modes stay; ONE_TRACK keeps the current track when it ended by itself.
     * @return Whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track of the play order; ALL_TRACKS wraps to the last one. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int by) {
        int size = items.size();
        int position = playPosition();
        if (position == -1 && by < 0) {
            position = size;
        }
        position += by;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
                return false;
            }
            position = (position + size) % size;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /** Whether the screen's arrays hold an entry that must be expanded (a remote list or feed). */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(trackTypesResId);
        final String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (files[i].length() > 0 && AudioItem.TrackType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    private void addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
        }
    }

    /**
     * Builds a screen's playlist. Without addTracks it builds the track-less template that a
     * PlaylistManager expands.
     */
    public static class PlaylistBuilder {
        /** The asset folder, which is also the playlist's title. */
        public String path;
        /** The playlist's id: the class name of the screen. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[][] arrays;

        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** One track per entry of the four parallel string-arrays. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources res = context.getResources();
            arrays = new String[][] { res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId) };
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, path);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (arrays != null) {
                playlist.addItems(arrays[0], arrays[1], arrays[2], arrays[3]);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a screen's string-arrays on a worker thread: an entry of type PLAYLIST (.m3u or .pls)
     * or PODCAST (RSS) is fetched and replaced by the tracks it lists, the other entries are taken
     * as they are. The expander is itself the resulting playlist, with the id and the title (the
     * asset folder) given here and the fields the manager copied from the template. cancel() may
     * come from another thread; it also breaks a fetch that is under way.
     */
    public static class PlaylistExpander extends Playlist {
        private static final Pattern YEAR = Pattern.compile("\\b(1[89]|20)\\d\\d\\b");
        private static final int TIMEOUT_MILLISECS = 15000;

        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** The expanded playlist; null when the expansion failed or was cancelled. */
        public Playlist build() {
            return cancelled || failed || pending ? null : this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            final List<AudioItem> items = super.items;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        parseFeed(fetch(files[i]), items);
                    } else if (type == AudioItem.TrackType.PLAYLIST) {
                        parseList(files[i], fetch(files[i]), descriptions[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                timestamp = System.currentTimeMillis();
            } catch (IOException | XmlPullParserException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                final InputStream in = c.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                return out.toString("UTF-8");
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which the connection may report so
                if (cancelled) {
                    throw new IOException("cancelled", e);
                }
                throw e;
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * A .pls ("[playlist]" with FileN= and TitleN=) or .m3u (one location a line, #EXTINF
         * titles). Relative locations are taken from baseUrl, or else from the list's own URL.
         */
        private void parseList(String url, String text, String entryDescription, List<AudioItem> into) throws IOException {
            final boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            final URL base = new URL(baseUrl != null ? baseUrl : url);
            final AudioItem.TrackType type = defaultTrackType != null ? defaultTrackType : AudioItem.TrackType.STREAM;
            final List<String[]> entries = new ArrayList<String[]>();
            final String first = text.trim().split("\r?\n", 2)[0].trim();
            if (header == null && (pls || first.startsWith("#EXTM3U"))) {
                header = first;
            }
            String pendingTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    final int eq = line.indexOf('=');
                    final String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    if (key.startsWith("file") || key.startsWith("title")) {
                        final int n = Math.max(1, Integer.parseInt("0" + key.replaceAll("\\D", "")));
                        while (entries.size() < n) {
                            entries.add(new String[2]);
                        }
                        entries.get(n - 1)[key.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    pendingTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[] { line, pendingTitle });
                    pendingTitle = null;
                }
            }
            for (String[] entry : entries) {
                if (entry[0] != null) {
                    final String location = new URL(base, entry[0]).toString();
                    into.add(new AudioItem(location, entry[1] != null ? entry[1] : location, entryDescription, type));
                }
            }
        }

        /** An RSS feed: its items' enclosures become tracks; the channel fills what is not set. */
        private void parseFeed(String xml, List<AudioItem> into) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            final AudioItem.TrackType type = defaultTrackType != null ? defaultTrackType : AudioItem.TrackType.AUDIO;
            String channelTitle = null, channelAuthor = null, itemTitle = null, itemText = null, itemUrl = null,
                    itemAuthor = null, itemDate = null;
            boolean inItem = false, inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                final String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = itemText = itemUrl = itemAuthor = itemDate = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && inItem) {
                        itemUrl = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name) && !inItem && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("itunes:category".equals(name) && genre == null) {
                        genre = parser.getAttributeValue(null, "text");
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            itemTitle = textOf(parser);
                        } else if ("description".equals(name) || ("itunes:summary".equals(name) && itemText == null)) {
                            itemText = textOf(parser);
                        } else if ("itunes:author".equals(name)) {
                            itemAuthor = textOf(parser);
                        } else if ("pubDate".equals(name)) {
                            itemDate = textOf(parser);
                        }
                    } else if (inImage) {
                        if ("url".equals(name) && imageUrl == null) {
                            imageUrl = textOf(parser);
                        }
                    } else if ("title".equals(name)) {
                        channelTitle = textOf(parser);
                    } else if ("description".equals(name) && description == null) {
                        description = textOf(parser);
                    } else if ("link".equals(name) && link == null) {
                        link = textOf(parser);
                    } else if ("itunes:author".equals(name)) {
                        channelAuthor = textOf(parser);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("image".equals(name)) {
                        inImage = false;
                    } else if ("item".equals(name)) {
                        inItem = false;
                        if (itemUrl != null) {
                            final AudioItem item = new AudioItem(itemUrl, itemTitle, itemText, type);
                            item.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                            item.album = channelTitle;
                            final Matcher year = YEAR.matcher(itemDate != null ? itemDate : "");
                            item.year = year.find() ? year.group() : null;
                            into.add(item);
                        }
                    }
                }
            }
            if (album == null) {
                album = channelTitle;
            }
            if (author == null) {
                author = channelAuthor;
            }
        }

        private static String textOf(XmlPullParser parser) throws IOException, XmlPullParserException {
            return parser.nextText().trim();
        }
    }

    /**
     * Loads a playlist from, or saves one to, its JSON file in the app's files folder. The file
     * keeps the playlist's timestamp, so saving again does not make it younger.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to cancel. */
        public volatile LoadState state = LoadState.PENDING;

        /** The saved playlist's timestamp (epoch ms), set by load. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        /** @throws java.io.FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.timestamp;
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("source", p.source.name()).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("timestamp", p.timestamp)
                    .put("currentIndex", p.currentIndex).put("description", p.description)
                    .put("imageUrl", p.imageUrl).put("author", p.author).put("link", p.link).put("album", p.album)
                    .put("genre", p.genre).put("header", p.header).put("baseUrl", p.baseUrl)
                    .put("defaultTrackType", p.defaultTrackType != null ? p.defaultTrackType.name() : null)
                    .put("defaultPlayerType", p.defaultPlayerType != null ? p.defaultPlayerType.name() : null)
                    .put("defaultPlaylistType", p.defaultPlaylistType).put("looping", p.looping)
                    .put("files", strings(p.files)).put("titles", strings(p.titles))
                    .put("descriptions", strings(p.descriptions)).put("trackTypes", strings(p.trackTypes));
            if (p.order != null) {
                json.put("order", new JSONArray(p.order));
            }
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist(json.getString("id"), text(json, "title"));
            p.folder = text(json, "folder");
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.timestamp = json.getLong("timestamp");
            p.currentIndex = json.getInt("currentIndex");
            p.description = text(json, "description");
            p.imageUrl = text(json, "imageUrl");
            p.author = text(json, "author");
            p.link = text(json, "link");
            p.album = text(json, "album");
            p.genre = text(json, "genre");
            p.header = text(json, "header");
            p.baseUrl = text(json, "baseUrl");
            p.defaultTrackType = json.has("defaultTrackType") ? AudioItem.TrackType.valueOf(json.getString("defaultTrackType")) : null;
            p.defaultPlayerType = json.has("defaultPlayerType") ? PlayerType.valueOf(json.getString("defaultPlayerType")) : null;
            p.defaultPlaylistType = text(json, "defaultPlaylistType");
            p.looping = json.getBoolean("looping");
            p.files = strings(json.optJSONArray("files"));
            p.titles = strings(json.optJSONArray("titles"));
            p.descriptions = strings(json.optJSONArray("descriptions"));
            p.trackTypes = strings(json.optJSONArray("trackTypes"));
            final JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                final AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                p.items.add(item);
            }
            return p;
        }

        /** A string that was saved, or null for one that was null (and so left out). */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.has(name) ? json.getString(name) : null;
        }

        private static JSONArray strings(String[] values) {
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            final String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }
}
