package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The audio screens, each opened from the root screen and used as a user would. Services the
 * screens start are handed their intents here (Robolectric only records them); the screens'
 * remote lists, feeds and status pages (hosts under .example) come from a loopback server that
 * stands as the proxy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio585732.class}, {Audio585738.class}, {Audio585743.class}});
    }

    private final Class<? extends MivorioActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final AtomicInteger listRequests = new AtomicInteger();
    private HttpServer server;
    private ProxySelector systemProxy;
    private volatile String statusPage = "";
    private ActivityController<? extends MivorioActivity> controller;
    private AudioService audioService;

    public AudioScreensTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void serveAndBind() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        systemProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        // The shadow player plays any source for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void restoreProxy() {
        server.stop(0);
        ProxySelector.setDefault(systemProxy);
    }

    /** Remote lists and feeds, as PlaylistManagerTest serves them, and the streams' status page. */
    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath(), body = path.endsWith("7.html") ? statusPage
                : path.endsWith(".m3u") ? PlaylistManagerTest.M3U : path.endsWith(".pls") ? PlaylistManagerTest.PLS : PlaylistManagerTest.RSS;
        if (!path.endsWith("7.html")) {
            listRequests.incrementAndGet();
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Hands the services the screen started their intents and runs the main looper until done. */
    private void settle(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final String type = intent.getComponent().getClassName();
                services.computeIfAbsent(type, t -> {
                    try {
                        return Robolectric.buildService(Class.forName(t).asSubclass(Service.class)).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }).onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Opens the screen by tapping its entry on the root screen; waits for its playlist. */
    private MivorioActivity open() {
        final Activity000 root = Robolectric.setupActivity(Activity000.class);
        final ListView list = (ListView) root.findViewById(R.id.list);
        final int position = Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen.getName());
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(screen, shadowOf(root).getNextStartedActivity()).setup();
        settle(() -> recycler().getChildCount() > 2);
        return controller.get();
    }

    private RecyclerView recycler() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    private MenuItem menu(int id) {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void openingShowsThePlaylistAndRefreshExpandsItAgain() {
        open();
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals(1, listRequests.get());
        final MenuItem refresh = menu(R.id.refresh);
        controller.get().onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        settle(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(2, listRequests.get());
    }
}
