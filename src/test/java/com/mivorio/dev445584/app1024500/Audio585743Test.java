package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio585743's own track-info helpers, $16..$19, on their error paths: a bundled file that cannot
 * be opened shows the item alone ($18), and a status page that does not parse shows the stream
 * without status ($16) and is not asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585743Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Picks Track info for the row from its context menu and waits for the dialog. */
    private static void trackInfo(Audio585743 page, int position) throws InterruptedException {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        for (int i = 0; i < 500 && (i == 0 || page.pendingAudioItem != null || !page.showingTrackInfo); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String dialogText(int id) {
        final TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void unreadableTrackAndUnparsableStatusPage() throws Exception {
        final AtomicInteger pages = new AtomicInteger();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            pages.incrementAndGet();
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("offline".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        final Playlist saved = new Playlist.PlaylistExpander(Audio585743.class.getName(), "Audio585743").expand(
                new String[] {"missing.mp3", stream}, new String[] {"Lost", "Radio"}, new String[] {"Gone", "Live"}, new String[] {"audio", "stream"});
        saved.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "Audio585743_playlist.json");
        final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));

        final ActivityController<Audio585743> controller = Robolectric.buildActivity(Audio585743.class).setup();
        final Audio585743 page = controller.get();
        final Audio585743_PlaylistManager manager = Robolectric.buildService(Audio585743_PlaylistManager.class).create().get();
        manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        final RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        for (int i = 0; i < 500 && recycler.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        trackInfo(page, 0);
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("Gone", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.artist_text));

        for (int i = 0; i < 2; i++) {
            ShadowDialog.getLatestDialog().cancel();
            // Robolectric prepares a managed dialog only when it creates it
            page.removeDialog(2);
            trackInfo(page, 1);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
            assertEquals("Live", dialogText(R.id.description_text));
        }
        assertEquals(stream, page.lastBadHtml);
        assertEquals(1, pages.get());
        controller.pause().stop().destroy();
        manager.onDestroy();
        audioService.onDestroy();
        server.stop(0);
    }
}
