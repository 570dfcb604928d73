package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Audio585741 opened from the root: its playlist through its own manager, playback, track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio585741Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ProxySelector systemProxy;
    private ServiceController<Audio585741_PlaylistManager> manager;
    private AudioService player;
    private Audio585741 screen;

    @Before
    public void openFromRoot() throws IOException {
        // The feed of its podcast entry, on loopback standing as every host's proxy
        byte[] feed = PlaylistManagerTest.RSS.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        systemProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        manager = Robolectric.buildService(Audio585741_PlaylistManager.class).create();

        Activity000 root = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) root.findViewById(R.id.list);
        int index = Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screens)).indexOf(Audio585741.class.getName());
        list.performItemClick(null, index, index);
        screen = Robolectric.buildActivity(Audio585741.class, shadowOf(root).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServing() {
        ProxySelector.setDefault(systemProxy);
        server.stop(0);
    }

    /** Runs the services the screen starts, until its list has the number of rows given. */
    private RecyclerView runServices(int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i == 0 || i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() != rows); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    player.onStartCommand(intent, 0, 1);
                } else {
                    manager.withIntent(intent).startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private void trackInfo(RecyclerView list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : "";
    }

    private void idleUntilDialog() throws InterruptedException {
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void openingExpandsThePlaylistThroughItsManagerAndLoadsItNextTime() throws Exception {
        RecyclerView list = runServices(4);
        assertEquals("Audio585741/playlist_1024500_445584_585741", Audio585741_PlaylistManager.getLastPlaylist().folder);
        assertEquals("Morning Chimes", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.track_title)).getText());
        assertEquals("Two", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.track_title)).getText());

        Audio585741_PlaylistManager.setLastPlaylist(null);
        screen = Robolectric.buildActivity(Audio585741.class).setup().get();
        runServices(4);
        assertEquals(PlaylistStatus.FRESH, Audio585741_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappedTrackPlaysWithTheControlsFollowing() throws Exception {
        runServices(4).findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices(4);
        assertTrue(player.isPlaying());
        assertEquals("Evening Bells", ((TextView) screen.findViewById(R.id.track_title)).getText());
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices(4);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        runServices(4);
        assertEquals("One", ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void trackInfoShowsTagsTheFallbackOrTheToast() throws Exception {
        RecyclerView list = runServices(4);
        trackInfo(list, 0);
        idleUntilDialog();
        assertEquals("Mivorio Ensemble", dialogText(R.id.artist_text));
        assertEquals("2011", dialogText(R.id.year_text));

        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        Audio585741_PlaylistManager.getLastPlaylist().getItem(1).uri = "missing.mp3";
        trackInfo(list, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Evening Bells", dialogText(R.id.title_text));
        assertEquals("A short peal of bells", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        RoboMenuItem gone = new RoboMenuItem(9);
        gone.setGroupId(6);
        screen.onContextItemSelected(gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
