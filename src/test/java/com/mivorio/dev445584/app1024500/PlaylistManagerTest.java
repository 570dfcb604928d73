/*
 * Runs each of the seven per-screen playlist manager services through its intent actions and
 * checks the local broadcasts they answer with. For each manager the test loads before any file
 * exists, expands the screen's template from resource arrays plus a fetched feed and saves it, and
 * loads the saved file. It then reloads an aged list, fails a fetch, and cancels an expand held in
 * the middle of a request. Every remote URL goes to the loopback server through the default
 * ProxySelector, and the latches can hold a request inside that server. Setup and teardown swap
 * the JVM-wide proxy selector, so the saved one must be restored after each test.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each PlaylistManager on the intents its screen sends. The screens' remote lists and feeds
 * (hosts under .example) are served by a loopback HTTP server that stands as the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * APP is the package prefix, and E prefixes every extra key the managers read and write.
     */
    static final String APP = "com.mivorio.dev445584.app1024500.";
    static final String E = APP + "PlaylistManager.extra.";

    /**
     * Holds the manager service type, its screen number, and the setter and getter of the static
     * playlist holder it fills. The holder names differ from screen to screen.
     */
    record Manager(Class<? extends IntentService> type, String n, Consumer<Playlist> set, Supplier<Playlist> get) {}

    static final Manager[] MANAGERS = {
        new Manager(Audio585725_PlaylistManager.class, "585725", Audio585725_PlaylistManager::setCurrentPlaylist, Audio585725_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio585732_PlaylistManager.class, "585732", Audio585732_PlaylistManager::setSharedPlaylist, Audio585732_PlaylistManager::getSharedPlaylist),
        new Manager(Audio585738_PlaylistManager.class, "585738", Audio585738_PlaylistManager::setCurrentPlaylist, Audio585738_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio585741_PlaylistManager.class, "585741", Audio585741_PlaylistManager::setLastPlaylist, Audio585741_PlaylistManager::getLastPlaylist),
        new Manager(Audio585743_PlaylistManager.class, "585743", Audio585743_PlaylistManager::setCurrentPlaylist, Audio585743_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio585744_PlaylistManager.class, "585744", Audio585744_PlaylistManager::setSharedPlaylist, Audio585744_PlaylistManager::getSharedPlaylist),
        new Manager(Audio585749_PlaylistManager.class, "585749", Audio585749_PlaylistManager::setCurrentPlaylist, Audio585749_PlaylistManager::getCurrentPlaylist),
    };

    /**
     * All three feed bodies list entries titled One and Two, so the expanded titles match
     * whichever format is served.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,One\nhttp://radio.mivorio.example:8000/one\n#EXTINF:-1,Two\ntwo.mp3\n";
    static final String PLS = "[playlist]\nFile1=http://radio.mivorio.example:8000/one\nTitle1=One\nFile2=two.mp3\nTitle2=Two\nNumberOfEntries=2\n";
    static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Mivorio podcast</title><itunes:author>Mivorio</itunes:author>"
            + "<item><title>One</title><pubDate>Tue, 10 Jun 2014 04:00:00 GMT</pubDate><enclosure url=\"http://podcast.mivorio.example/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://podcast.mivorio.example/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the receiver and next(), which removes broadcasts from the front in arrival order.
     */
    final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    HttpServer server;
    ProxySelector systemProxy;
    /**
     * Read on server threads and set on the test thread.
     */
    volatile boolean failing;
    /**
     * While requested is set, each request counts it down and then waits for release, which lets a
     * test hold a fetch in progress.
     */
    volatile CountDownLatch requested, release;

    @Before
    public void serveAndListen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool runs each exchange on its own thread, so one held request doesn't block
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // Every URI, including the .example hosts, goes through this HTTP proxy. The server
        // therefore receives each request and answers according to how its path ends.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Saved so tearDown can put back the JVM-wide default.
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
    }

    @After
    public void stopServing() {
        ProxySelector.setDefault(systemProxy);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (requested != null) {
            requested.countDown();
            try {
                // Waits at most 10 seconds, so a test that never releases the latch cannot hang
                // the handler for good.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Picks the body by extension: .m3u, .pls, or otherwise the RSS feed.
        final byte[] body = (path.endsWith(".m3u") ? M3U : path.endsWith(".pls") ? PLS : RSS).getBytes(StandardCharsets.UTF_8);
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(failing ? 404 : 200, failing ? -1 : body.length);
        if (!failing) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Registers for the five result broadcasts under one manager's prefix. Receivers from earlier
     * managers stay registered, but they listen on other prefixes.
     */
    private void listen(String prefix) {
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A category in the filter does not require the intent to carry it, but it lets intents
        // that do carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Waits for the worker thread's next broadcast, which must be the one named. */
    private Intent next(String broadcast) throws InterruptedException {
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no " + broadcast, received.isEmpty());
        final Intent intent = received.remove(0);
        assertTrue(intent.getAction(), intent.getAction().endsWith("broadcast." + broadcast));
        return intent;
    }

    /**
     * Looks up an array resource id by name, and returns 0 if no such array exists.
     */
    private int array(String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        for (Manager m : MANAGERS) {
            // Builds the action and broadcast prefix for each screen, for example
            // ...app1024500.Audio585725.PlaylistManager.
            final String p = APP + "Audio" + m.n() + ".PlaylistManager.";
            final String file = "Audio" + m.n() + "_playlist.json";
            listen(p);
            // A live AudioService lets the test check that an idle player receives the expanded
            // list.
            final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            final ServiceController<? extends IntentService> service = Robolectric.buildService(m.type()).create();
            final Intent load = new Intent(p + "action.LOAD").putExtra(E + "FILENAME", file);
            // Nothing has been saved under this name yet, so LOAD reports NOT_FOUND.
            service.withIntent(load).startCommand(0, 1);
            assertEquals(m.n(), "NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

            // EXPAND of the screen's template, as its expandPlaylist() sends it
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.path = "Audio" + m.n() + "/playlist_1024500_445584_" + m.n();
            builder.ownerClassName = APP + "Audio" + m.n();
            // The holder gets the template built from the screen's asset folder, and EXPAND
            // replaces it.
            m.set().accept(builder.build());
            final Intent expand = new Intent(p + "action.EXPAND")
                    .putExtra(E + "FILES_RES_ID", array("Audio" + m.n() + "_track_files"))
                    .putExtra(E + "TITLES_RES_ID", array("Audio" + m.n() + "_track_titles"))
                    .putExtra(E + "DESCRIPTIONS_RES_ID", array("Audio" + m.n() + "_track_descriptions"))
                    .putExtra(E + "TRACK_TYPES_RES_ID", array("Audio" + m.n() + "_track_types"))
                    .putExtra(E + "FILENAME", file).putExtra(E + "SAVE_AFTER_EXPANDING", true);
            service.withIntent(expand).startCommand(0, 2);
            // Because SAVE_AFTER_EXPANDING is set, EXPANDED must arrive before SAVED, and next()
            // fails if that order changes.
            assertEquals(APP + "Audio" + m.n(), next("PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
            assertEquals(file, next("PLAYLIST_SAVED").getStringExtra(E + "FILENAME"));
            final Playlist expanded = m.get().get();
            // Expects four entries: the list starts with chimes.mp3 and ends with the feed's One
            // and Two, the last of which is remote.
            assertEquals(m.n(), 4, expanded.size());
            assertEquals("chimes.mp3", expanded.getUri(0));
            assertEquals("One", expanded.getItem(2).title);
            assertEquals("Two", expanded.getItem(3).title);
            assertTrue(expanded.getItem(3).isRemote());
            assertEquals(builder.path, expanded.folder);
            // the idle player is handed the expanded playlist, not its template
            assertSame(m.n(), expanded, audio.getPlaylist());
            audio.onDestroy();

            // A fresh file loads into the holder
            m.set().accept(null);
            service.withIntent(load).startCommand(0, 3);
            assertEquals(APP + "Audio" + m.n(), next("PLAYLIST_LOADED").getStringExtra(E + "PLAYLIST_ID"));
            assertEquals("Two", m.get().get().getItem(3).title);

            // SAVE keeps the saved time, so a list expanded 25 hours ago stays stale
            m.get().get().timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
            service.withIntent(new Intent(p + "action.SAVE").putExtra(E + "FILENAME", file)).startCommand(0, 4);
            next("PLAYLIST_SAVED");
            service.withIntent(load).startCommand(0, 5);
            assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

            // The server now answers 404, so the feed fetch fails and EXPAND reports
            // ERROR_EXPANDING.
            failing = true;
            service.withIntent(expand).startCommand(0, 6);
            assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(E + "STATUS"));
            failing = false;

            // CANCEL while the feed is being fetched, then a LOAD to the cancelled manager
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            service.withIntent(expand).startCommand(0, 7);
            // CANCEL is sent only once the server is holding the feed request, so it arrives while
            // the fetch is still in progress.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            service.withIntent(new Intent(p + "action.CANCEL")).startCommand(0, 8);
            assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(E + "STATUS"));
            // Lets the held request finish. With requested set to null, later requests are no
            // longer held.
            release.countDown();
            requested = null;
            // The manager stays cancelled, so the next LOAD reports CANCELLED_LOADING.
            service.withIntent(load).startCommand(0, 9);
            assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(E + "STATUS"));
            // Cancelling removes neither the saved file nor the holder's list.
            assertTrue(new File(context.getFilesDir(), file).exists());
            assertNotNull(m.get().get());
        }
    }
}
