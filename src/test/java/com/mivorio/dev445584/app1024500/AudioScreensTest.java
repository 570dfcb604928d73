/*
 * Runs each of five audio screens through user-level scenarios under Robolectric, one test
 * instance per screen class. Before each test a loopback HTTP server is made the default proxy, so
 * the screens' remote playlists, feeds and stream status pages come from `serve`. A single
 * `AudioService` is bound and also registered in `services`. `settle` then hands it, and any other
 * service a screen starts, the intents Robolectric only records. Tests call `open` first, which
 * sets `controller`; every later helper reads the live screen through it, and teardown destroys
 * that screen, the services and the server in turn.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
    /**
     * The name pattern puts the screen class into each test's name, so a failure shows which
     * screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is one constructor argument: the screen class that every test in this class
        // opens.
        return Arrays.asList(new Object[][] {{Audio585732.class}, {Audio585738.class}, {Audio585743.class}, {Audio585744.class}, {Audio585749.class}});
    }

    /** The shadow player plays any source for a minute. */
    private static final ShadowMediaPlayer.MediaInfoProvider PLAYS_A_MINUTE = source -> new ShadowMediaPlayer.MediaInfo(60000, 0);
    /**
     * The screen under test; `open` taps the root screen's entry whose name equals this class's
     * name.
     */
    private final Class<? extends MivorioActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances keyed by class name, so each service class gets one instance shared by
     * `settle` and teardown.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts requests for lists and feeds only; status page requests are left out, so refresh
     * tests can count reloads.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    private HttpServer server;
    private ProxySelector systemProxy;
    /**
     * Read on the HTTP server's own thread in `serve` while tests set it on the main thread, hence
     * volatile.
     */
    volatile String statusPage = "";
    /**
     * Null until the first `open`; teardown and the view helpers assume a test has opened a
     * screen.
     */
    ActivityController<? extends MivorioActivity> controller;
    private AudioService audioService;

    public AudioScreensTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    /**
     * The server must be up and set as proxy before any screen opens, because the screens fetch
     * their lists as soon as they are created.
     */
    @Before
    public void serveAndBind() throws IOException {
        // Port 0 lets the system pick a free loopback port; the actual address is read back for
        // the proxy below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Keeps the JVM-wide default proxy, which teardown restores so later test classes reach
        // real hosts again.
        systemProxy = ProxySelector.getDefault();
        // Every HTTP request in the JVM now goes to this server, whatever host it names, so
        // example hosts resolve here.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        ShadowMediaPlayer.setMediaInfoProvider(PLAYS_A_MINUTE);
        // This is the instance screens get when they bind, and also the one `settle` hands their
        // start intents to, because it is stored under its class name.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        // Robolectric answers binds to this component with the real service's binder, so screen
        // and test share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void closeAndRestoreProxy() {
        // the broadcast manager outlives the test: the screen unregisters its receivers on stop
        controller.pause().stop().destroy();
        // Destroys every service built during the test, including the bound `AudioService`, which
        // the runner never destroys.
        services.values().forEach(Service::onDestroy);
        // Delay 0 stops the server without waiting for open exchanges, before the proxy it served
        // is removed.
        server.stop(0);
        ProxySelector.setDefault(systemProxy);
    }

    /** Remote lists and feeds, as PlaylistManagerTest serves them, and the streams' status page. */
    private void serve(HttpExchange exchange) throws IOException {
        // Chooses the body from the path suffix. For example, "/status7.html" gives `statusPage`,
        // "/list.m3u" gives the M3U text, "/list.pls" gives the PLS text, and any other path, such
        // as a feed, gives the RSS text.
        final String path = exchange.getRequestURI().getPath(), body = path.endsWith("7.html") ? statusPage
                : path.endsWith(".m3u") ? PlaylistManagerTest.M3U : path.endsWith(".pls") ? PlaylistManagerTest.PLS : PlaylistManagerTest.RSS;
        if (!path.endsWith("7.html")) {
            listRequests.incrementAndGet();
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent as Content-Length, so non-ASCII text in the body is not
        // cut short.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Hands the services the screen started their intents and runs the main looper until done. */
    void settle(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms looper time plus 5 ms real sleep, so about 10 s of
        // simulated time before the test fails. The real sleep lets background threads, such as
        // HTTP fetches, make progress between rounds.
        for (int i = 0; i < 1000; i++) {
            // Drains every start recorded so far. A service started by another service's command
            // is recorded too, and is picked up in the same or the next round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final String type = intent.getComponent().getClassName();
                // Builds and creates a service on its first start only; later starts of the same
                // class reuse it, and teardown destroys it.
                services.computeIfAbsent(type, t -> {
                    try {
                        return Robolectric.buildService(Class.forName(t).asSubclass(Service.class)).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }).onStartCommand(intent, 0, 1);
            }
            // Runs posted main-thread work and advances the clock by 10 ms, so timers such as
            // playback progress updates fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked after the looper has run, so it sees the UI state that
            // round's work produced.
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
    MivorioActivity open() {
        // -1 is the value that means no track to auto-play.
        return open(-1);
    }

    /** The same, with the track the launching intent asks to play (-1 for none). */
    MivorioActivity open(int autoPlayTrack) {
        // a screen left open would answer this one's playlist broadcasts with requests of its own
        if (controller != null) {
            // Destroying the previous screen also unregisters its receivers, as the comment above
            // explains.
            controller.pause().stop().destroy();
        }
        // A fresh root screen each time, so its recorded started activity is the one this tap
        // produces.
        final Activity000 root = Robolectric.setupActivity(Activity000.class);
        final ListView list = (ListView) root.findViewById(R.id.list);
        // The row to tap is the index of this screen's class name in the root screen's array of
        // screen names.
        final int position = Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screens)).indexOf(screen.getName());
        list.performItemClick(null, position, position);
        // Builds the screen from the intent the root actually sent, so the test covers what the
        // root puts in it, plus the auto-play extra.
        controller = Robolectric.buildActivity(screen, shadowOf(root).getNextStartedActivity().putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        // More than two rows on screen is taken as proof that the remote playlist has arrived and
        // been shown.
        settle(() -> recycler().getChildCount() > 2);
        return controller.get();
    }

    RecyclerView recycler() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /**
     * Null for a position scrolled out of view; tests only use rows near the top, which are laid
     * out.
     */
    View row(int position) {
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    AudioItem item(int position) {
        // Reads the model behind a row, so tests compare the UI with the adapter's titles and URIs
        // instead of literal strings.
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    private MenuItem menu(int id) {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String dialogText(int id) {
        // Reads from the most recent dialog Robolectric recorded, so it must follow the step that
        // opened that dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Returns the index of the first item whose type is a live stream, scanning from 0. The
     * playlist must contain such an item.
     */
    int streamRow() {
        int position = 0;
        while (!item(position).type.isLiveStream()) {
            position++;
        }
        return position;
    }

    /** Long-presses the row and picks the item with that title from its context menu. */
    void contextItem(int position, int title) {
        // A long press opens the context menu, which Robolectric shows as an alert dialog listing
        // the menu items.
        row(position).performLongClick();
        final android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            final MenuItem item = (MenuItem) items.getItem(i);
            // Items are matched by their localized title, so the resource id passed in must be the
            // menu entry's title string.
            if (item.getTitle().toString().equals(app.getString(title))) {
                // The menu is dismissed first so that the dialog the selected item may open
                // becomes the latest one.
                menu.dismiss();
                // The item is passed straight to the screen's handler, as the platform would do
                // after a tap.
                controller.get().onContextItemSelected(item);
                return;
            }
        }
        fail("no " + app.getString(title));
    }

    /** Play on the fresh screen starts its first track; a track whose source fails leaves its message after Stopped. */
    void playStartsTheFirstTrackAndAFailedOneLeavesItsMessage() {
        view(R.id.play).performClick();
        // Waits until the service plays and the title view shows item 0's title. Both are needed,
        // because the UI updates only after the service's broadcast arrives.
        settle(() -> audioService.isPlaying() && text(R.id.track_title).equals(item(0).title));
        // Only item 2's source is made to fail; every other source keeps its one-minute media
        // info.
        final DataSource failing = DataSource.toDataSource(item(2).uri);
        // Returning no media info for that source makes the shadow player fail when it opens it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(failing) ? null : PLAYS_A_MINUTE.get(source));
        row(2).performClick();
        final String unableToPlay = app.getString(R.string.error_unable_to_play, item(2).title);
        // The failure ends in Stopped with Play showing, and the title view keeps the
        // unable-to-play message instead of the track title.
        settle(() -> audioService.isStopped() && view(R.id.play).getVisibility() == View.VISIBLE
                && text(R.id.track_title).equals(unableToPlay));
        // Restores the default provider so later steps can play item 2 again.
        ShadowMediaPlayer.setMediaInfoProvider(PLAYS_A_MINUTE);
    }

    private String shared() {
        // Sharing starts a chooser or send activity; it is read from the activity's own recorded
        // starts and must be a send intent.
        final Intent send = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openingShowsThePlaylistAndRefreshExpandsItAgain() {
        open();
        // The served lists expand to four items, and opening costs exactly one list request.
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("One", ((TextView) row(2).findViewById(R.id.track_title)).getText().toString());
        assertEquals(1, listRequests.get());
        final MenuItem refresh = menu(R.id.refresh);
        // Refresh expands its action view as a progress indicator, which collapses only once the
        // reload finishes.
        controller.get().onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        settle(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        // A second request shows that the refresh actually fetched again and did not reuse the
        // cached list.
        assertEquals(2, listRequests.get());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        final MivorioActivity page = open();
        playStartsTheFirstTrackAndAFailedOneLeavesItsMessage();
        row(0).performClick();
        settle(() -> audioService.isPlaying() && view(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(item(0).title, text(R.id.track_title));
        // The shadow player reports 60000 ms, shown as minutes and seconds.
        assertEquals("1:00", text(R.id.time_total));
        final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Waits for the clock to reach two seconds, both in the time text and on the seek bar,
        // which counts in milliseconds.
        settle(() -> text(R.id.time_current).equals("0:02") && seekBar.getProgress() >= 2000);
        // Acts as a user drag to 30000 ms; the true flag marks it as coming from the user, so the
        // screen seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle(() -> audioService.getCurrentPosition() >= 30000 && text(R.id.time_current).startsWith("0:3"));

        view(R.id.pause).performClick();
        settle(() -> audioService.isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
        // While paused, the current time blinks: it is waited for hidden and then shown again.
        settle(() -> view(R.id.time_current).getVisibility() == View.INVISIBLE);
        settle(() -> view(R.id.time_current).getVisibility() == View.VISIBLE);
        view(R.id.play).performClick();
        // Play after pause resumes from the seek position instead of restarting the track.
        settle(() -> audioService.isPlaying() && audioService.getCurrentPosition() >= 30000);
        view(R.id.next).performClick();
        settle(() -> text(R.id.track_title).equals(item(1).title) && audioService.isPlaying());
        view(R.id.prev).performClick();
        settle(() -> text(R.id.track_title).equals(item(0).title) && audioService.isPlaying());
        page.onOptionsItemSelected(menu(R.id.stop));
        settle(() -> audioService.isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
        // Stop resets the shown time to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenIsCreatedAnew() {
        MivorioActivity page = open();
        // Shuffle is turned on and repeat set to one track from the menu, before the indicators
        // change them further.
        page.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        page.onOptionsItemSelected(menu(R.id.repeat_mode_single));
        // Tapping the repeat indicator moves it from single to all, as its toast shows.
        view(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The shuffle indicator toggles, so two taps leave shuffle on, as set from the menu.
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        view(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Recreating the screen must restore both modes from saved state, which the menu check
        // marks and the service then show.
        page = controller.recreate().get();
        settle(() -> recycler().getChildCount() > 2);
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        settle(() -> audioService.isPlaying());
        // The modes reach the service when a track is played.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        page.onOptionsItemSelected(menu(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() {
        final MivorioActivity page = open();
        contextItem(0, R.string.audio_context_menu_track_info);
        settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals(item(0).title, dialogText(R.id.title_text));
        assertEquals("Mivorio Ensemble", dialogText(R.id.artist_text));
        // The expected album is built from the class name without its first five characters, for
        // example "Audio585732" gives "Audio 585732 Sampler".
        assertEquals("Audio " + screen.getSimpleName().substring(5) + " Sampler", dialogText(R.id.album_text));
        assertEquals("2011", dialogText(R.id.year_text));

        // the progress dialog with no track to read gives the toast
        page.showDialog(3);
        // Waits for the toast, since the lookup that gives it up runs off the main thread.
        settle(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() {
        // The status page is returned for the stream's status request. Its last field is the song
        // text that the dialog adds below the stream's title.
        statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        open();
        final int stream = streamRow();
        contextItem(stream, R.string.audio_context_menu_track_info);
        // The stream dialog has a status view that bundled tracks' dialogs lack, so its presence
        // shows the page was read.
        settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertEquals(item(stream).title + "\n\nArtist - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmGoesThroughThePermissionSteps() {
        // Setting a ringtone needs mounted external storage, so the state is set before the screen
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts denied, so confirming the dialog must send the user to the
        // system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        final MivorioActivity page = open();
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the settings result is returned, so the screen goes on to the
        // storage permission step.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered through the screen's own callback, with the request code it used,
        // as the platform would.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // The permissions are now held, so notification and alarm sounds are set without further
        // steps.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // A live stream cannot be set as a sound; the screen answers with a toast naming the alarm
        // sound.
        contextItem(streamRow(), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheAppName() {
        final MivorioActivity page = open();
        page.onOptionsItemSelected(menu(R.id.share));
        // With nothing played yet, the shared text names the app instead of a track.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        row(1).performClick();
        settle(() -> audioService.isPlaying());
        page.onOptionsItemSelected(menu(R.id.share));
        assertEquals(app.getString(R.string.listening_to, item(1).title), shared());
        final int stream = streamRow();
        contextItem(stream, R.string.audio_context_menu_share);
        // Sharing a stream from its context menu sends text ending in the stream's URI.
        assertTrue(shared().endsWith(item(stream).uri));
    }

    @Test
    public void rotationKeepsThePlaylistTheTrackInfoDialogAndPlayback() {
        // launched to play track 1, then stopped: a recreated screen does not play it again
        open(1);
        // The auto-play extra alone starts track 1.
        settle(() -> audioService.isPlaying() && text(R.id.track_title).equals(item(1).title));
        controller.get().onOptionsItemSelected(menu(R.id.stop));
        controller.recreate();
        settle(() -> recycler().getChildCount() > 2);
        // Waits until every start the recreated screen sent has been handed over, so the stopped
        // check below cannot pass before a replayed play arrives.
        settle(() -> shadowOf(app).peekNextStartedService() == null);
        assertTrue(audioService.isStopped());

        row(0).performClick();
        settle(() -> audioService.isPlaying());
        contextItem(1, R.string.audio_context_menu_track_info);
        settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);

        controller.recreate();
        // The new screen must show the playing state again without a new play, with the pause
        // control showing.
        settle(() -> recycler().getChildCount() > 2 && view(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals(item(0).title, text(R.id.track_title));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The track-info dialog is carried over to the new screen, which owns it and still shows
        // item 1's tags.
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals(item(1).title, dialogText(R.id.title_text));
        assertEquals("2012", dialogText(R.id.year_text));

        // created anew while a bundled track's lookup runs, before its playlist is back
        contextItem(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // Waits for three things together: the new screen owns the dialog, the dialog has its
        // content, and the playlist is back.
        settle(() -> ShadowDialog.getLatestDialog().getOwnerActivity() == controller.get()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && recycler().getChildCount() > 2);
        assertEquals(item(0).title, dialogText(R.id.title_text));
        assertEquals(item(0).title, text(R.id.track_title));
    }
}
