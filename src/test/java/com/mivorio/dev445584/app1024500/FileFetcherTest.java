/*
 * Runs FileFetcher.fetch against a loopback HttpServer that answers every path with 200000 zero
 * bytes. The body is typed audio/mpeg, except /page, which is typed as HTML, and /missing is sent
 * with status 404. A recording Listener collects each byte count that fetch reports and can return
 * true to stop the fetch. The tests cover the Accept header, the written file, the size of the
 * progress steps, refusal of an error status or a refused content type without leaving a file
 * behind, and cancelling.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileFetcherTest {
    private static final int LENGTH = 200000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Holds the Accept header of the latest request. The server thread writes it and the test
     * reads it after fetch returns.
     */
    private String accepted;

    /** Asks for a step of 20000 bytes and cancels at the progress call cancelAt (0: never). */
    private static final class Listener implements FileFetcher.FetchListener {
        final List<Long> progress = new ArrayList<>();
        long total;
        int cancelAt;

        public int getUpdateThreshold() {
            return 20000;
        }

        public void setTotalBytes(long bytes) {
            total = bytes;
        }

        public boolean onProgress(long progressBytes) {
            progress.add(progressBytes);
            // Returning true asks fetch to stop. The list already holds at least one entry here,
            // so a cancelAt of 0 never matches.
            return progress.size() == cancelAt;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads that port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 answer still declares and sends the full body, so a refusal must come from
            // the status code rather than from a short read.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, LENGTH);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[LENGTH]);
            } catch (IOException e) {
                // the client stopped reading
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void fetchSendsAcceptAndTellsProgressEveryStepAndAtTheEnd() throws IOException {
        File file = folder.newFile();
        Listener listener = new Listener();
        FileFetcher.fetch(url("/track"), file, "audio/*", Collections.singletonList("text/html"), listener);
        assertEquals("audio/*", accepted);
        assertEquals(LENGTH, file.length());
        assertEquals(LENGTH, listener.total);
        assertEquals(LENGTH, (long) listener.progress.get(listener.progress.size() - 1));
        // Each gap between consecutive calls must reach 20000 except the last one, which may be
        // shorter. The final call is checked above to equal the full length.
        for (int i = 1; i < listener.progress.size() - 1; i++) {
            assertTrue(listener.progress.get(i) - listener.progress.get(i - 1) >= 20000);
        }
        // 200000 bytes in steps of at least 20000 must still give more than two calls, so progress
        // is reported along the way and not only at the end.
        assertTrue(listener.progress.size() > 2);
    }

    @Test
    public void httpErrorsAndUnacceptableTypesAreRefusedWithTheirReason() {
        for (String path : new String[] {"/missing", "/page"}) {
            // The file is not created beforehand, so the check below shows that a refused fetch
            // leaves no file behind.
            File file = new File(folder.getRoot(), "refused");
            try {
                FileFetcher.fetch(url(path), file, "audio/*", Collections.singletonList("text/html"), new Listener());
                fail(path);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(path.equals("/page") ? "text/html" : "404"));
            }
            assertFalse(file.exists());
        }
    }

    @Test
    public void listenerCancelStopsTheFetch() throws IOException {
        File file = folder.newFile();
        Listener listener = new Listener();
        listener.cancelAt = 1;
        // Passes null for both the Accept value and the refused-type list. The first progress call
        // returns true, which ends the fetch before all 200000 bytes are written.
        FileFetcher.fetch(url("/track"), file, null, null, listener);
        assertEquals(1, listener.progress.size());
        assertTrue(file.length() < LENGTH);
    }
}
