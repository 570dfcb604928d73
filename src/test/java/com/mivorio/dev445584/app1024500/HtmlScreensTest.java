/*
 * Drives each of the four web screens through Robolectric. The tests cover opening a screen from
 * the root list with its title and Up, loading the asset start page or a page named in the
 * NAVIGATION_PAGE extra, and handing downloads to a viewer. They also cover routing link schemes
 * to outside apps or toasts, replacing a failed main page with a blank page and a retry dialog,
 * the refresh spinner, and back navigation. Helpers reach the WebView's client and listeners
 * through its shadow and call them directly, so no page is actually rendered.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The four web screens: each has its own copy of the code, so every job runs through all four. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * Every test loops over this list, so a screen is covered only if it is listed here.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS =
            Arrays.asList(Html153683.class, Html153687.class, Html153689.class, Html153690.class);
    /**
     * Names the intent extra that carries a page to load instead of index.html, given as a path
     * such as /page2.html.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev445584.app1024500.NAVIGATION_PAGE";

    /** Scheme, the action of the intent it opens, the toast when no app takes it. */
    private static final Object[][] ROUTES = {
            {"tel", Intent.ACTION_DIAL, R.string.dialer_not_available},
            {"mailto", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
            {"geo", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
            {"market", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
            {"vnd.youtube", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
            {"sms", Intent.ACTION_CHOOSER, R.string.no_app_found_to_open_url},
            {"smsto", Intent.ACTION_CHOOSER, R.string.no_app_found_to_open_url}};

    /**
     * setup() runs the activity through create, start and resume, so the WebView has its client
     * and first URL set by the time this returns.
     */
    private static MivorioActivity open(Class<? extends MivorioActivity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(MivorioActivity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    private static String startPage(Class<?> screen) {
        return "file:///android_asset/" + screen.getSimpleName() + "/index.html";
    }

    /** A main-frame request for url, as the WebView hands it to its client. */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * True means the screen handled the URL itself, by starting an intent or showing a toast.
     * False leaves the URL for the WebView to load.
     */
    private static boolean route(MivorioActivity page, String url) {
        return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), request(url));
    }

    @Test
    public void rootOpensEachWebScreenWithItsTitleAndUp() {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) root.findViewById(R.id.list);
        List<String> screens = Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screens));
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            // The root list's string array holds fully qualified class names, so the row position
            // is found by looking up the screen's name.
            int position = screens.indexOf(screen.getName());
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(root).getNextStartedActivity();
            assertEquals(screen.getName(), intent.getComponent().getClassName());

            MivorioActivity page = open(screen, intent);
            ActionBar bar = page.getSupportActionBar();
            // The action bar title must match the text of the row that opened the screen.
            assertEquals(list.getItemAtPosition(position), bar.getTitle().toString());
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Selecting Up must start the root activity and finish the screen.
            page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(Activity000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void webScreenLoadsItsStartPageOrTheGivenPageAndHandsDownloadsOn() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
            MivorioActivity page = open(screen, intent);
            assertEquals(startPage(screen), shadowOf(webView(page)).getLastLoadedUrl());
            // AssetManager.open throws if the asset is missing, so this proves the loaded start
            // page really exists.
            page.getAssets().open(screen.getSimpleName() + "/index.html").close();

            // A download started in the WebView must become an ACTION_VIEW intent typed with the
            // download's MIME type.
            shadowOf(webView(page)).getDownloadListener()
                    .onDownloadStart("http://127.0.0.1/a.pdf", "", "", "application/pdf", 1);
            Intent viewer = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());

            // With the extra set, its path replaces /index.html in the start URL, giving
            // .../page2.html under the same folder.
            page = open(screen, intent.putExtra(NAVIGATION_PAGE, "/page2.html"));
            assertEquals(startPage(screen).replace("index", "page2"), shadowOf(webView(page)).getLastLoadedUrl());
            page.getAssets().open(screen.getSimpleName() + "/page2.html").close();
        }
    }

    @Test
    public void startPageLinksOpenTheirAppOrToast() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity page = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
            InputStream in = page.getAssets().open(screen.getSimpleName() + "/index.html");
            // Reads the whole start page, using \A as the delimiter, and captures each
            // double-quoted href value.
            Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(in).useDelimiter("\\A").next());
            int routed = 0;
            while (links.find()) {
                String url = links.group(1);
                String scheme = Uri.parse(url).getScheme();
                // With activity checks off, startActivity succeeds even when no app handles the
                // intent, so the started intent can be inspected. With checks on, the launch fails
                // and the screen shows its toast instead.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
                // A relative link is resolved against the start page. The client must return false
                // and start nothing, so the WebView loads the link itself.
                if (scheme == null) {
                    assertFalse(route(page, startPage(screen).replace("index.html", url)));
                    assertNull(shadowOf(page).getNextStartedActivity());
                    continue;
                }
                assertTrue(url, route(page, url));
                Intent started = shadowOf(page).getNextStartedActivity();
                if ("mivorio".equals(scheme)) {
                    assertTrue(started.getComponent().getClassName().endsWith("." + Uri.parse(url).getHost()));
                    assertEquals("/page2.html", started.getStringExtra(NAVIGATION_PAGE));
                    // A link with an unknown host is still consumed, returning true, but shows
                    // failed_to_open_url with the full URL.
                    assertTrue(route(page, "mivorio://nowhere/page2.html"));
                    assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://nowhere/page2.html"),
                            ShadowToast.getTextOfLatestToast());
                    continue;
                }
                for (Object[] row : ROUTES) {
                    if (row[0].equals(scheme)) {
                        routed++;
                        assertEquals(url, row[1], started.getAction());
                        // The sms and smsto rows wrap the real intent in a chooser, so its data is
                        // read from EXTRA_INTENT.
                        Intent target = Intent.ACTION_CHOOSER.equals(row[1])
                                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
                        // Only the scheme-specific part is compared, such as the number after
                        // tel:.
                        assertEquals(Uri.parse(url).getSchemeSpecificPart(), target.getData().getSchemeSpecificPart());

                        // Now no app resolves the intent, so the route must still return true and
                        // must show that row's toast.
                        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                        assertTrue(route(page, url));
                        assertEquals(url, page.getString((Integer) row[2]), ShadowToast.getTextOfLatestToast());
                    }
                }
            }
            // Each matched link adds one, and the total must equal the number of rows.
            assertEquals(ROUTES.length, routed);
        }
    }

    @Test
    public void failedMainPageShowsBlankPageAndRetryReloadsIt() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity page = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
            WebView view = webView(page);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String url = startPage(screen);
            client.onPageStarted(view, url, null);
            // An error on a request other than the page itself, here a missing image, must leave
            // the loaded page in place.
            client.onReceivedError(view, request("file:///android_asset/missing.png"), error);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());

            // An error on the main page's own request must replace the page with about:blank and
            // open the retry dialog.
            client.onReceivedError(view, request(url), error);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work that the click posted to the main looper. After that, the failed URL
            // must have been loaded again and the dialog must be gone.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void refreshReloadsThePageWithTheSpinner() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity page = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
            // Runs posted work so the toolbar menu exists before its refresh item is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            WebView view = webView(page);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String url = startPage(screen);
            // Starting a page must expand the refresh item into a ProgressBar, and finishing the
            // page must collapse it.
            client.onPageStarted(view, url, null);
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client.onPageFinished(view, url);
            assertFalse(refresh.isActionViewExpanded());

            // After the view moves to about:blank, refresh must load the screen's start page
            // again.
            view.loadUrl("about:blank");
            assertTrue(page.onOptionsItemSelected(refresh));
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backWalksThePageHistory() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity page = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
            ShadowWebView history = shadowOf(webView(page));
            // Pushes two history entries. The first back goes from page2 to index and is consumed.
            // The second back has no earlier entry, so it must not call goBack again.
            history.pushEntryToHistory(startPage(screen));
            history.pushEntryToHistory(startPage(screen).replace("index", "page2"));
            assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(startPage(screen), webView(page).getUrl());
            page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(1, history.getGoBackInvocations());
        }
    }
}
