/*
 * Robolectric tests of AudioCacheService's intent commands, run against a local HTTP server with
 * three paths: a small audio body, an HTML page and a large body that stalls halfway until the
 * test releases it. Commands go to the service through startCommand on a controller.
 * startRequestedServices builds and starts any service the app starts in turn, such as
 * FileDownloader. await idles the main looper and polls the local broadcasts that the receiver
 * collects in received. The tests cover download, already-in-cache, type errors, delete, saving
 * and loading the index, cancellation, switching the cache, a change made during a save and
 * autoplay.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache service's jobs on its intents, with FileDownloader and the index services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name in these tests is built from this prefix.
     */
    private static final String P = "com.mivorio.dev445584.app1024500.";
    /**
     * 1000 zero bytes are served as the audio file, and this length is later checked against the
     * notification's progress.
     */
    private static final byte[] AUDIO = new byte[1000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Map<String, ServiceController<?>> started = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the /long.mp3 response at its halfway point; the cancel tests and tearDown count it
     * down, so no server thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The notification as it stood at the latest PROGRESS broadcast, because it has already been
     * removed by the time DOWNLOADED is awaited.
     */
    private Notification shownOnProgress;
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets the stalled /long.mp3 handler block without holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html", "<html></html>".getBytes()));
        server.createContext("/long.mp3", exchange -> {
            // 3 MiB, passing the downloader's 2 MiB progress step, then the rest once the test lets it go
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the full 6 MiB, so the client expects more data after the
            // first half and keeps reading.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                // The ten-second cap ends the handler even in a test that never counts down
                // release.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // The receiver hears every cache broadcast that the tests await, plus FileDownloader's
        // PROGRESS.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter matches an intent only if it holds all of the intent's categories, so DEFAULT
        // is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    shownOnProgress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a stalled /long.mp3 handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent command(String action, String extra, String value) {
        // For example, command("DOWNLOAD", "FROM_URI", u) gives action P +
        // "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI" set to u.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private void send(Intent command) {
        // Runs onStartCommand on the test thread with flags 0 and start id 1.
        cache.withIntent(command).startCommand(0, 1);
    }

    /** Starts each service that the app asked for, as the system would. */
    private void startRequestedServices() throws Exception {
        Intent intent;
        // getNextStartedService takes each started intent once, and services started while the
        // loop runs are picked up by later passes.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = started.get(name);
            // One controller is kept per class, so later intents reach the same instance, as with
            // a service already running.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                started.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Waits, at most ten seconds, for the next broadcast of action ("DOWNLOADED", ...) and takes it. */
    private Intent await(String action) throws Exception {
        // Polls every 5 ms for up to ten seconds, running pending main-looper work and any newly
        // requested services on each pass, since a broadcast can need both.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            startRequestedServices();
            for (Intent intent : received) {
                // Matches on the last name part, so "PROGRESS" finds FileDownloader's broadcast
                // and "DOWNLOADED" finds the cache's.
                if (intent.getAction().endsWith("." + action)) {
                    // The intent is taken out so that a later await for the same action waits for
                    // a new broadcast; the method returns straight after the removal.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action);
    }

    private String download(String url) throws Exception {
        send(command("DOWNLOAD", "FROM_URI", url));
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadLandsInTheCacheWithItsNotificationThenIsAlreadyInCache() throws Exception {
        send(command("DOWNLOAD", "FROM_URI", url("/track.mp3")));
        // The notification is present as soon as the command has been handled.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(url("/track.mp3"), downloaded.getStringExtra(P + "extra.FROM_URI"));
        // The file lands in the directory that a fresh AudioCacheMap reports.
        assertEquals(new AudioCacheMap(null).getDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The captured progress notification names the file and reports all 1000 bytes.
        assertEquals(new File(path).getName(), shownOnProgress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, shownOnProgress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        send(command("DOWNLOAD", "FROM_URI", url("/track.mp3")));
        // A second request for the same URL is answered from the cache with the same path and
        // shows no notification.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void unacceptableTypeGivesTheErrorWithItsMessage() throws Exception {
        // /page.mp3 is served as text/html, and the error that follows carries the URL in FILE and
        // names that type in its message.
        send(command("DOWNLOAD", "FROM_URI", url("/page.mp3")));
        Intent error = await("ERROR");
        assertEquals(url("/page.mp3"), error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(url("/track.mp3"));
        send(command("DELETE", "FROM_URI", url("/track.mp3")));
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedIndexIsKnownToANewServiceThatLoadsIt() throws Exception {
        String path = download(url("/track.mp3"));
        send(command("SAVE_CACHE", "FILENAME", "audio_cache.dat"));
        await("SAVED");
        cache.destroy();
        // Clearing the map registered for this file name makes the new service read the saved
        // index from disk.
        AudioCacheService.registerMap("audio_cache.dat", null); // the process is gone, its maps with it

        cache = Robolectric.buildService(AudioCacheService.class).create();
        send(command("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        await("LOADED");
        send(command("DOWNLOAD", "FROM_URI", url("/track.mp3")));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDownloadMadeBeforeAnIndexIsChosenIsKeptInIt() throws Exception {
        String path = download(url("/track.mp3"));
        // The index is chosen after the download, and the repeat request still hits the cache, so
        // the earlier entry was kept.
        send(command("LOAD_CACHE", "FILENAME", "chosen_later.dat"));
        send(command("DOWNLOAD", "FROM_URI", url("/track.mp3")));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        send(command("DOWNLOAD", "FROM_URI", url("/long.mp3")));
        // Waiting for progress makes the cancel land mid-download, while the handler is stalled.
        await("PROGRESS");
        // as a screen does through the bound service
        ((AudioCacheService) ((ServiceBinder) cache.get().onBind(new Intent())).serviceReference.get()).cancelDownload(url("/long.mp3"));
        startRequestedServices();
        // The release comes after the cancel, so the download cannot complete before the cancel
        // takes effect.
        release.countDown();
        // Other STATUS_CHANGE broadcasts are skipped until one reports CANCELLED; await throws if
        // none comes within ten seconds.
        while (!"CANCELLED".equals(await("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"))) {
        }
        // Idles every looper, background ones included, so any posted state updates reach the
        // service before the asserts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.get().getItem(url("/long.mp3")).state);
        // Fewer bytes on disk than the declared 6 MiB show that the download stopped early.
        assertTrue(new File(cache.get().getFilePath(url("/long.mp3"))).length() < 6 << 20);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelWithoutExtrasStopsWhateverIsRunning() throws Exception {
        send(command("DOWNLOAD", "FROM_URI", url("/long.mp3")));
        await("PROGRESS");
        // A bare ACTION_CANCEL sent to FileDownloader, with no URL extra, has to stop the running
        // download.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL).setClass(app, FileDownloader.class));
        startRequestedServices();
        release.countDown();
        while (!"CANCELLED".equals(await("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"))) {
        }
        assertTrue(new File(cache.get().getFilePath(url("/long.mp3"))).length() < 6 << 20);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheIsSwitchedEndsAndCanBeAskedForAgain() throws Exception {
        send(command("LOAD_CACHE", "FILENAME", "before_switch.dat"));
        send(command("DOWNLOAD", "FROM_URI", url("/page.mp3")));
        // The index is switched after the HTML download is queued, so its failure comes back under
        // a different index.
        send(command("LOAD_CACHE", "FILENAME", "after_switch.dat"));
        // Polls for up to 2000 rounds of 5 ms until the notification goes, which shows the failed
        // download ended despite the switch.
        for (int i = 0; shadowOf(notifications).getNotification(R.id.audio_download_notification) != null; i++) {
            assertTrue("the failed download's notification stays", i < 2000);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
            startRequestedServices();
        }
        send(command("DOWNLOAD", "FROM_URI", url("/page.mp3")));
        // A new request for the URL starts FileDownloader again, so it can be asked for once more.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aChangeMadeWhileTheIndexIsBeingSavedIsSavedNextTime() throws Exception {
        send(command("SAVE_CACHE", "FILENAME", "while_saving.dat"));
        startRequestedServices();
        // Waits until the save has started writing the file, so that the status change below falls
        // inside the save.
        for (int i = 0; !app.getFileStreamPath("while_saving.dat").exists(); i++) {
            assertTrue(i < 2000);
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // as a screen does through the bound service, before the save's result comes back
        cache.get().setStatus(url("/track.mp3"), CacheItem.CacheItemState.PLAYING);
        await("SAVED");
        // ONLY_IF_CHANGED still produces a save, because the change made during the first save is
        // counted as unsaved.
        send(command("SAVE_CACHE", "FILENAME", "while_saving.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await("SAVED");
        // Reading the file back shows that the PLAYING status reached disk.
        assertEquals(CacheItem.CacheItemState.PLAYING, AudioCacheLoader.read(app, "while_saving.dat").getStatus(url("/track.mp3")));
    }

    @Test
    public void autoplayDownloadSendsItsIntentWhenDone() throws Exception {
        // An immutable PendingIntent for a broadcast with action "play", which the service is
        // expected to send when the autoplay download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent command = command("DOWNLOAD", "FROM_URI", url("/track.mp3")).putExtra(P + "extra.AUTOPLAY", true);
        send(command.putExtra(P + "extra.AUTOPLAY_INTENT", play));
        await("DOWNLOADED");
        // The first broadcast sent through the app is the play intent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
