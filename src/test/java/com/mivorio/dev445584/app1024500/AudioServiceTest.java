/*
 * Drives `AudioService` directly, without screens, by passing start intents to `onStartCommand`
 * and running the main looper. A local receiver records each broadcast as its action suffix
 * followed by its main extra, so tests can check the order and content of what the service
 * announced. Every source plays for three seconds, which lets tests move past the end of a track
 * by advancing the clock. The tests cover play, pause, stepping and repeat modes, failed sources,
 * cached and streamed tracks, and a play for another playlist that must load first.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys the service reads and writes; tests append names such as
     * "TRACK_INDEX".
     */
    static final String EXTRA = "com.mivorio.dev445584.app1024500.extra.";
    /**
     * Prefix of the broadcast actions; the receiver strips it to record short names.
     */
    static final String BROADCAST = "com.mivorio.dev445584.app1024500.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry reads like "STATE_CHANGED Playing", so tests can look for an exact announcement
     * or check only the last one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void bind() {
        // The shadow player plays any source for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Picks the extra that carries each action's value: STATE for state changes,
                // ERROR_MESSAGE for errors, and the now-playing text for the other two actions.
                String action = intent.getAction().substring(BROADCAST.length());
                String extra = action.equals("STATE_CHANGED") ? "STATE" : action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
                broadcasts.add(action + " " + intent.getStringExtra(EXTRA + extra));
            }
        }, filter);
        // The service is created but never started; tests reach it only through the binder.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, app, AudioService.class);
        // Takes the service instance from the binder's reference, as a bound client would, instead
        // of using `created` directly.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceReference.get();
    }

    /**
     * Builds a two-track playlist with the given id and files. The titles are always "Morning
     * Chimes" and "Evening Bells", and both tracks have type "audio".
     */
    static Playlist playlist(String id, String... files) {
        return new Playlist.PlaylistExpander(id, "Audio585732/playlist_1024500_445584_585732")
                .expand(files, new String[] {"Morning Chimes", "Evening Bells"}, new String[] {"", ""}, new String[] {"audio", "audio"});
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // Start id 1 on every call; the main looper is then run so posted player callbacks and
        // broadcasts take place before the test checks anything.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int seconds) {
        // Advances the clock, so that progress and track completion fire as if time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        Playlist playlist = playlist("Audio585732", "chimes.mp3", "bells.mp3");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(broadcasts.contains("NOW_PLAYING_TEXT_CHANGED Morning Chimes"));
        assertEquals("STATE_CHANGED Playing", broadcasts.get(broadcasts.size() - 1));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        // The duration is the 3000 ms that the media info provider reports.
        assertEquals(3000, service.getDuration());

        playFor(1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Resumed after one second of play, so the position is at least 1000 ms.
        assertTrue("resumed, not restarted", service.getCurrentPosition() >= 1000);

        send(service.getNextAction(), -1);
        assertEquals("Evening Bells", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        // With repeat all, Next from the last track wraps to index 0, and Previous from 0 goes
        // back to 1.
        assertEquals("repeat all wraps", 0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Four seconds pass the end of a three-second track, so its completion decides what comes
        // next.
        playFor(4);
        assertEquals("repeat one plays the track again", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playFor(4);
        // With repeat off, completion of the last track stops the service instead of wrapping.
        assertTrue("the last track ends the list", service.isStopped());

        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("STATE_CHANGED Stopped", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void trackThatFailsToOpenGivesError() {
        // The first file cannot be opened, so playing it ends in an error broadcast and the
        // stopped state.
        service.setPlaylist(playlist("Audio585732", "missing.mp3", "bells.mp3"));
        send(service.getPlayAction(), 0);
        assertTrue(broadcasts.contains("ERROR Unable to play Morning Chimes"));
        assertTrue(service.isStopped());
    }

    @Test
    public void cachedTrackPlaysFromItsFileAndAnotherRemoteTrackStreams() throws Exception {
        // Port 1 on loopback; the cached copy is what gets played, so the stream is never fetched.
        String cached = "http://127.0.0.1:1/chimes.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(cached, "chimes.mp3");
        // The entry is marked protected, and an empty file is created at its path, so the service
        // has a file to play.
        cache.setProtected(cached, true);
        File file = new File(cache.getFilePath(cached));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The map is registered under the file name the service looks up.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        service.setPlaylist(playlist("Audio585732", cached, "http://127.0.0.1:1/bells.mp3"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The second URL has no cache entry, so it is streamed.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        service.setPlaylist(playlist("Audio585732", "chimes.mp3", "bells.mp3"));
        Intent load = new Intent("load", null, app, Audio585749_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio585749").putExtra(EXTRA + "TITLE", "Evening Bells")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The play is held back: the service fires the load intent and shows the requested title,
        // but stays stopped.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Evening Bells", service.getNowPlayingText());
        assertTrue(service.isStopped());

        Playlist loaded = playlist("Audio585749", "chimes.mp3", "bells.mp3");
        // The loaded playlist is delivered through the static callback; the service then makes it
        // current and plays the held-back index 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
