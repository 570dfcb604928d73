package com.mivorio.dev445584.app1024500;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. The PlaylistManagers hand it the playlists they load or expand
 * through the static hooks, from their worker threads.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The running instance, or null when the service is not running. */
    private static volatile AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A PlaylistManager loaded a playlist (null when none could be loaded). */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A PlaylistManager expanded the playlist that the template base names. */
    static void onPlaylistExpanded(Playlist base) {
        handOver(base);
    }

    /** A running service that holds no playlist takes the one handed over. */
    private static void handOver(Playlist handed) {
        synchronized (Playlist.class) {
            final AudioService service = running;
            if (service != null && handed != null && service.playlist == null) {
                service.playlist = handed;
            }
        }
    }
}
