/*
 * Checks the metadata readers. Tags are read from a bundled track through an asset file descriptor
 * and from the same file served over HTTP. A stream's status page is parsed into listener counts,
 * bitrate and title, an unparsable page takes the error path, and ID3v1 tags are read from raw
 * bytes. A loopback HttpServer answers /7.html with the current statusPage text and every other
 * path with the bundled track's bytes. Callbacks append their results to results in arrival order,
 * and each test reads them by index.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * The bundled asset is used both through openFd and as the served body. Its expected tags are
     * checked in assertTags.
     */
    static final String TRACK = "Audio585732/playlist_1024500_445584_585732/bells.mp3";

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread reads it while the test thread sets it.
     */
    private volatile String statusPage;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                body = statusPage.getBytes("UTF-8");
            } else {
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(TRACK)) {
                    body = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * get() waits for the background work to finish. Idling the main looper then runs
     * onPostExecute, where the callback adds to results, so results is complete only after both
     * steps.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTags(TrackInfo info) {
        assertEquals("Mivorio Ensemble", info.artist);
        assertEquals("Audio 585732 Sampler", info.album);
        assertEquals("2012", info.year);
    }

    @Test
    public void bundledAndRemoteTracksGiveTheirTags() throws Exception {
        finish(new AssetMetadataTask(results::add)
                .execute(RuntimeEnvironment.getApplication().getAssets().openFd(TRACK)));
        finish(new RemoteMetadataTask(results::add).execute(base + "/bells.mp3"));
        assertEquals(2, results.size());
        assertTags((TrackInfo) results.get(0));
        assertTags((TrackInfo) results.get(1));
    }

    private ShoutcastMetadataTask.LoadCallback callback() {
        return new ShoutcastMetadataTask.LoadCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        };
    }

    @Test
    public void streamStatusPageGivesItsFields() throws Exception {
        statusPage = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        // The task is given the stream URL, but the server answers only /7.html with the status
        // text. So when these fields are filled, the task must have fetched that page from the
        // stream's host.
        finish(new ShoutcastMetadataTask(callback()).execute(base + "/;stream.mp3"));
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // The fields are comma-separated. The first is current listeners, the fifth unique
        // listeners and the sixth bitrate, and everything after the sixth comma is the title,
        // commas included.
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void unparsableStatusPageGivesErrorThenEmptyInfo() throws Exception {
        statusPage = "<html><body>not a status</body></html>";
        finish(new ShoutcastMetadataTask(callback()).execute(base + "/stream"));
        // The error callback gets the requested URL and -1. The result callback then still
        // receives the shared ShoutcastInfo.empty() instance.
        assertEquals(base + "/stream -1", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    @Test
    public void id3v1TagIsReadAtTheEndAndAnUntaggedFileGivesNull() throws Exception {
        // ID3v1 keeps a 128-byte tag at the end of the file, so the tag starts at 400 - 128 = 272.
        // "TAG" sits there, the title follows, the artist is at offset 33, the album at 63 and the
        // year at 93.
        byte[] file = new byte[400];
        byte[] tag = "TAGTitle".getBytes("ISO-8859-1");
        System.arraycopy(tag, 0, file, 272, tag.length);
        System.arraycopy("Artist".getBytes("ISO-8859-1"), 0, file, 272 + 33, 6);
        System.arraycopy("1999".getBytes("ISO-8859-1"), 0, file, 272 + 93, 4);
        TrackInfo info = MetadataTask.readTags(new ByteArrayInputStream(file), file.length);
        assertEquals("Artist", info.artist);
        assertEquals("1999", info.year);
        // The album bytes are left as zeros, so that field reads as null.
        assertNull(info.album);
        // Without "TAG" at offset 272 there is no tag, so readTags returns null.
        assertNull(MetadataTask.readTags(new ByteArrayInputStream(new byte[400]), 400));
    }
}
