package com.mivorio.dev445584.app1024500;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it: a bundled track from the playlist's asset
 * folder, a file the audio cache holds, or a remote file or stream. Screens bind to it (START) and
 * send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it answers with local broadcasts. When a
 * track ends it goes on by the playlist's shuffle and repeat modes. The PlaylistManagers hand it
 * the playlists they load or expand through the static hooks, from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev445584.app1024500.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev445584.app1024500.broadcast.";
    private static final String EXTRA = "com.mivorio.dev445584.app1024500.extra.";

    /** The running instance, or null when the service is not running. */
    private static volatile AudioService running;

    /** Where the next track that PLAY opens starts, in ms; 0 is its beginning. */
    int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;

    /** A PLAY that waits for its playlist to be loaded: the playlist's id and the track. */
    private String pendingPlaylistId;
    private int pendingIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A negative index, as from a playlist with no current track, starts the first track.
            int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0), 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** The PLAY of a track of another playlist: the playlist is loaded first, and its TITLE shown. */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            load.send();
        } catch (PendingIntent.CanceledException | NullPointerException e) {
            pendingPlaylistId = null;
            error(e);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (state == PlayerState.Paused && AudioItem.areSame(item, currentItem) && prepared) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String cachedFile = getCachedFile(item.uri);
            streaming = !item.isAsset() && cachedFile == null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(streaming ? item.uri : cachedFile);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(e);
        }
    }

    /** The complete file that the screens' shared audio cache holds for the location, or null. */
    static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getRegisteredMap("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            // A track repeated by ONE_TRACK is opened again, as the player is not paused.
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(new IOException("MediaPlayer error " + what + ", " + extra));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * The track could not be played: the player is released and Stopped set, then ERROR with a
     * message in place of the title, so the message is the last thing the screens show.
     */
    private void error(Exception e) {
        String title = currentItem != null ? currentItem.title : nowPlayingText;
        release();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        broadcast(intent);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playlist the screens share with the service, the same instance; may be null. */
    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The screens turn resuming off before they start or stop a track, so that it starts at
     * startPosition; the service keeps no saved position to resume at.
     */
    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlayerState getState() {
        return state;
    }

    /** A track is open, so its duration and position are known. */
    boolean hasTrack() {
        return prepared;
    }

    /** In ms; -1 when no track is open. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is open. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** The title of the track playing or being opened; "" when none. */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track plays from the network rather than from the app or the audio cache. */
    boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** The track playing, paused or being opened, or null. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    /** A PlaylistManager loaded a playlist (null when none could be loaded). */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A PlaylistManager expanded a playlist (the expanded one). */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * A running service that holds no playlist takes the one handed over; one whose PLAY waits for
     * this playlist takes it and plays that track.
     */
    private static void handOver(final Playlist handed) {
        synchronized (Playlist.class) {
            final AudioService service = running;
            if (service != null && handed != null && service.playlist == null) {
                service.playlist = handed;
            }
            if (service != null && handed != null && handed.size() > 0 && handed.id != null
                    && handed.id.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.playlist = handed;
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.play(service.pendingIndex);
                    }
                });
            }
        }
    }
}
