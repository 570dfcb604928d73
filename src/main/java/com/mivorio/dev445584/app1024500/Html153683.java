/*
 * Shows a web page in a WebView under a toolbar. The page is an asset page named by the launching
 * intent, the saved WebView state, or a default URL from resources, in that order.
 * CustomWebViewClient records the URL of each page that starts loading, for refresh and retry. It
 * turns a failed page load into a blank page plus a retry dialog, and sends links with special
 * schemes to other apps through intents. CustomWebChromeClient answers page location requests,
 * keeping a pending request in geoCallback and geoOrigin until onRequestPermissionsResult resolves
 * it. Lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev445584.app1024500;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html153683 extends MivorioActivity {
    int appNameRes;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null; a page can start loading
     * before the menu exists.
     */
    MenuItem refreshMenuItem;
    /**
     * URL of the last page that started loading, excluding about:blank. It keeps pointing at a
     * failed page after showConnectionError swaps in the blank page, which is what refresh and
     * Retry reload.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this is
     * true.
     */
    private boolean isResumed;
    /**
     * Both location permissions are requested together under GEO_PERMISSION_REQUEST_CODE.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final int GEO_PERMISSION_REQUEST_CODE = 1;
    private int lastRequestCode;
    /**
     * Read by handleUrl to choose between sending unmatched links out of the app (true) and
     * letting the WebView load them (false).
     */
    private boolean useSystemHandler;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can still
     * show the indicator.
     */
    private boolean isPageLoading;
    /**
     * Also decides in onCreate whether WebSettings geolocation is switched on at all.
     */
    private boolean geolocationEnabled;
    /**
     * One flag drives all the zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled;
    /**
     * Holds one pending location request from a page while the user is asked; a second prompt
     * before the answer replaces the first one.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    /**
     * A single static checker is shared by every instance of this activity and used by
     * isParentReachable.
     */
    private static final MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();

    /**
     * appNameRes starts at -1 as a "not yet read" marker that onCreate replaces. With
     * geolocationEnabled false, every geolocation prompt from the page is denied.
     */
    public Html153683() {
        geolocationEnabled = false;
        geoCallback = null;
        geoOrigin = null;
        useSystemHandler = false;
        isPageLoading = false;
        zoomEnabled    = true;
        lastRequestCode = -1;
        appNameRes      = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material"
        );
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from a string-array resource rather than hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return  true;
    }

    @Override
    protected boolean isDetailActivity() {
        return  false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html153683_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return  false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Builds the WebView, its clients and settings before loading anything, so the first load
     * already goes through the custom clients.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app name is read only once, so a value set before onCreate runs is kept.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        setToolbarTitle(R.string.Html153683_activity_title);

        // The sync manager must exist before getInstance is called in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new CustomWebChromeClient());

        // When the flag is off, the WebSettings option stays at its default and the chrome client
        // still denies every prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new CustomWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For a package a.b it becomes
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These two settings exist only from API 21. Mixed-content compatibility lets some http
        // content load into https pages, and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works without on-screen buttons, and pages open zoomed
        // out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. They are offered to any app that can view the
        // URL with its MIME type, and fall back to opening the URL in a browser when no such app
        // exists.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html153683.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });

        String relativePageUrl = "";

        Intent intent = getIntent();

        if (intent != null) {
            // getStringExtra gives null when the extra is absent, hence the null check below.
            relativePageUrl = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        }

        if (relativePageUrl != null && !relativePageUrl.equals("")) {
            String url = "file:///android_asset/Html153683" + relativePageUrl;
            webView.loadUrl(url);
        } else {
            // Saved history is restored only when the intent names no page; otherwise restoring
            // would replace the requested page.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html153683_webview_content));
            }
        }

        // Loads a banner ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.loadAd(
                this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.BANNER
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the bundle so onCreate can restore it after recreation.
        webView.saveState(outState);
    }

    /**
     * Resolves the pending location request. Access counts as granted only if there is at least
     * one result and every result is granted. An empty array counts as denied, and {GRANTED,
     * DENIED} gives false. Results for other codes, or with no request pending, go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int  requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case GEO_PERMISSION_REQUEST_CODE:
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    // The last argument false means the WebView does not remember the answer. The
                    // pending fields are cleared so a later result cannot answer the same page
                    // twice.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long quota,
                long estimatedDatabaseSize,
                long totalQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whenever a quota is exceeded, e.g. an estimate of 5
            // MB gets a 10 MB quota; the current and total quota values are not used.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {
            // Both fine and coarse permissions must already be held to answer at once. If either
            // is missing, the request is parked in geoCallback and geoOrigin and the user is
            // asked.
            if (geolocationEnabled) {
                boolean canProceed = true;
                if (android.support.v4.content.ContextCompat.checkSelfPermission(
                        Html153683.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(
                        Html153683.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    canProceed = false;
                }

                if (canProceed) {
                    // Allowed without retaining, so the page's next request comes through this
                    // method again.
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system says an explanation is due, a dialog explains first. OK
                    // starts the system request, and Cancel or a back dismissal denies the page at
                    // once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Html153683.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(
                            Html153683.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Html153683.this,
                                                locationPermissions,
                                                GEO_PERMISSION_REQUEST_CODE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html153683.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, so the system request starts directly and its
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                                Html153683.this,
                                locationPermissions,
                                GEO_PERMISSION_REQUEST_CODE);
                    }
                }
            } else {
                // Geolocation is off for this activity, so every page request is denied without
                // asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrl passed through or sent out, used to recover when the WebView is
         * sent to about:blank; starts empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are not bypassed; the default handling cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the failed page after showConnectionError
            // loads the blank page; otherwise Retry and refresh would reload the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            isPageLoading = true;

            showRefreshIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag set in onPageStarted and collapses the refresh indicator expanded
            // there.
            isPageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Writes cookies to storage after each page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page means Back can no longer step back to pages
            // behind it. onKeyDown then finds no history and leaves Back to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        private void showConnectionError(final WebView view, String failedUrl) {
            if (currentUrl == null
             || !currentUrl.equals(failedUrl)) {
                return;
            }
            // Replaces the WebView's own error page with a blank page before offering Retry.
            view.loadUrl("about:blank");

            if (isResumed && !Html153683.this.isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153683.this);

                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry reloads currentUrl, which still names the failed page
                                // because about:blank is never recorded.
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Both error callbacks feed the same URL check, one giving the URL directly and one
         * through the request.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is consumed so the WebView never tries to load it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri parsedUri = Uri.parse(url);

            return handleUrl(view, parsedUri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Newer request-based callback; it routes through the same handleUrl as the string
            // overload.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI before trying, so an about:blank navigation can replay it. Any exception
         * from startActivity gives false and, if errorStringId is nonzero, a toast. Callers in
         * handleUrl ignore the result and report the URL as handled either way.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html153683.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorStringId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            errorStringId,
                            Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Same pattern as launchIntent, but the intent is built for the scheme by IntentHelper,
         * and a failure always shows the no-app toast.
         */
        private boolean openWithChooser(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildIntent(uri, scheme);

                Html153683.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A return of true means the URL was handled here, and false lets the WebView load it.
         * Branch order matters. App links come first. The sms branch runs only when
         * useSystemHandler is false. With useSystemHandler true, every URL not matched above is
         * sent out of the app, so the asset and about:blank branches below are reached only when
         * it is false.
         */
        private boolean handleUrl(final WebView view, Uri parsedUri) {
            String scheme = parsedUri.getScheme();
            String url = parsedUri.toString();

            // An app link is reported as handled even when opening fails (only a toast is shown),
            // so the WebView never loads it.
            if (UriSchemeHelper.isAppLink(parsedUri)) {
                if (!IntentHelper.openAppLink(Html153683.this, parsedUri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriSchemeHelper.getDisplayUrl(parsedUri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = parsedUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Uri telUri = IntentFactory.createUri(
                        UriSchemeHelper.toDialUri(parsedUri),
                        5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!useSystemHandler
                        && ("sms".equals(scheme)
                        || "smsto".equals(scheme))) {
                openWithChooser(IntentFactory.createUri(parsedUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.createUri(parsedUri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.createUri(parsedUri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.createUri(parsedUri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.createUri(parsedUri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useSystemHandler) {
                Uri intentUrl = null;
                String intentUrlString = null;
                try {
                    if (UriSchemeHelper.isUnsupported(parsedUri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUrl = IntentFactory.toExternalUri(parsedUri);
                    intentUrlString = intentUrl.toString();

                    try {
                        IntentHelper.openUrlInBrowser(view.getContext(), intentUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrlString;
                    return true;
                } catch (Exception ex) {
                    // The toast names the sanitized original when the URI is unsupported, the
                    // converted URI when conversion succeeded, and otherwise the original.
                    if (UriSchemeHelper.isUnsupported(parsedUri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriSchemeHelper.sanitize(
                                                UriSchemeHelper.getDisplayUrl(parsedUri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUrl != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriSchemeHelper.getDisplayUrl(intentUrl)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrlString;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriSchemeHelper.getDisplayUrl(parsedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle the previous URL if it used one of the schemes handled above
                parsedUri = Uri.parse(lastUrl);
                // The scheme list matches the schemes handled earlier in this method. After a tel:
                // link, about:blank replays the dial intent; an http lastUrl is loaded again
                // instead of the blank page.
                if (parsedUri != null) {
                    String lastScheme = parsedUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        handleUrl(view, parsedUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Everything not matched above is recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; the null check covers
     * loads that start before the menu is built.
     */
    protected final void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; only when the WebView has no earlier page
        // does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse the indicator later.
        this.refreshMenuItem = menu.findItem(R.id.refresh);

        // A load that began before the menu existed could not expand the indicator, so it is
        // expanded here.
        if (isPageLoading) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl rather than reloading, so after an error, when the WebView
                    // shows about:blank, refresh fetches the failed page. reload() is used only
                    // when no page has started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Pauses the WebView through invokeWebViewMethod, stops cookie syncing, and clears isResumed
     * so error dialogs are not shown while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Mirrors onPause: resumes the WebView and cookie syncing, and allows error dialogs again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the same banner into the same layout as onCreate.
        super.onDelayedAdLoad();

        AdHelper.loadAd(
                this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.BANNER
        );
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failing call is ignored, and nothing runs while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // if error, do nothing
            } catch (IllegalAccessException e) {
                // if error, do nothing
            } catch (InvocationTargetException e) {
                // if error, do nothing
            }
        }
    }
}
