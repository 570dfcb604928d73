/*
 * Shows HTML content in a WebView, with JavaScript, DOM and database storage and optional zoom,
 * and sends navigation through its own WebViewClient and WebChromeClient. onCreate builds the
 * WebView and picks the start page from an intent extra, from saved state or from a string
 * resource. UrlWebViewClient stores the current page in currentUrl and the last handled link in
 * lastUrl. The refresh item, the Retry dialog and the about:blank handling read these two fields.
 * Links with schemes such as tel, mailto, geo or market go to other apps through intents, and
 * ChromeClient pairs geolocation prompts with runtime permission requests that
 * onRequestPermissionsResult completes.
 */
package com.mivorio.dev445584.app1024500;

import android.Manifest;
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

public class Html153690
  extends MivorioActivity
{
  /**
   * Requested together with request code 1, the code that onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  int appNameRes = -1;
  private String currentUrl;
  /**
   * Nothing in this class assigns a new value, so the external branch of handleUrlScheme is not
   * reached and sms or smsto links always go through startActivityForIntent.
   */
  private boolean externalSchemeHandling = false;
  /**
   * Nothing in this class assigns a new value, so onCreate skips enabling geolocation and
   * ChromeClient denies each prompt at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * onPageStarted sets this and onPageFinished clears it, so a menu created in the middle of a
   * load can still start the refresh animation.
   */
  private boolean loading = false;
  /**
   * Holds the prompt's callback and origin between the permission request and its result. Both are
   * cleared once the callback has been answered.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  private int requestCode = -1;
  /**
   * Lets handleLoadError show its dialog only while the activity sits between onResume and
   * onPause.
   */
  private boolean resumed;
  MenuItem refreshItem;
  WebView webView;
  /**
   * Drives five zoom-related settings in onCreate. The on-screen zoom buttons stay hidden whatever
   * its value.
   */
  private boolean zoomEnabled = true;
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html153690_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The app name is looked up only once, while it still holds the -1 default.
    if (appNameRes == -1) {
      appNameRes = AppInfo.getAppNameRes(this);
    }
    setToolbarTitle(R.string.Html153690_activity_title);
    // The legacy CookieSyncManager must exist before onPause, onResume and onPageFinished call
    // getInstance().
    CookieSyncManager.createInstance(this);
    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new UrlWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name, so a package "com.example.app" gives
    // "/data/data/com.example.app/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= 21)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // With zoomEnabled true, pinch zoom, overview fitting and the wide viewport are all on.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener()
    {
      // First asks the system for an app that can view the URL with its MIME type. If none exists,
      // the URL is handed to the browser helper.
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Html153690.this.startActivity(viewIntent);
        }
        catch (ActivityNotFoundException e)
        {
          IntentHelper.openUrlInBrowser(webView.getContext(), url);
        }
      }
    });
    // The start page is chosen in this order: the NAVIGATION_PAGE extra, then saved WebView state,
    // then the default content resource.
    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
    }
    if ((page != null) && (!page.equals("")))
    {
      page = "file:///android_asset/Html153690" + page;
      webView.loadUrl(page);
    }
    else if (savedInstanceState != null)
    {
      // Saved state is restored only when no page extra was given, so an explicit page always wins
      // over rotation state.
      webView.restoreState(savedInstanceState);
    }
    else
    {
      webView.loadUrl(getString(R.string.Html153690_webview_content));
    }
    // onDelayedAdLoad makes this same call again for the content ad slot.
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Keeps the refresh item so that animateRefreshIcon and onPageFinished can expand and collapse
    // it. If a page began loading before the menu existed, the animation starts here.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      animateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps through WebView history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled here; every other item goes to the superclass.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (webView != null)
    {
      // currentUrl is loaded rather than calling reload(), because after a load error the WebView
      // shows about:blank while currentUrl still names the page that failed.
      if (currentUrl != null) {
        webView.loadUrl(currentUrl);
      } else {
        webView.reload();
      }
    }
    return true;
  }
  
  protected void onPause()
  {
    super.onPause();
    // Pauses the WebView through reflection, after the superclass has paused.
    invokeWebViewMethod("onPause");
    // Stops cookie syncing; onResume starts it again.
    CookieSyncManager.getInstance().stopSync();
    // Cleared so that load errors that arrive while paused show no dialog.
    resumed = false;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 1 with a geolocation prompt still pending is handled here. Other results,
    // or ones that arrive after the pending fields were cleared, go to the superclass.
    if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Granted only when results came back and every one of them is granted
    boolean granted = grantResults.length > 0;
    for (int index = 0; index < grantResults.length; index++) {
      if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
      {
        granted = false;
        break;
      }
    }
    // The final false tells the WebView not to remember the decision, so the origin is asked again
    // on a later prompt.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }
  
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved after the superclass, and restored in onCreate only when no page extra is present.
    webView.saveState(outState);
  }
  
  protected void onStart()
  {
    super.onStart();
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  protected final void animateRefreshIcon()
  {
    if (refreshItem != null) {
      // Expanding the item shows its action view while a page loads. onPageFinished collapses it
      // again.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  // Calls a WebView lifecycle method by reflection, ignoring failures
  private void invokeWebViewMethod(String methodName)
  {
    // Does nothing while the WebView is still null.
    if (webView != null) {
      try
      {
        // Looks up a public method with no arguments by name. A missing or failing method is
        // ignored, so the lifecycle call simply does not happen.
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (NoSuchMethodException e)
      {
      }
      catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
    }
  }
  
  private final class ChromeClient
    extends WebChromeClient
  {
    /**
     * Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
     */
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // The final false means the denial is not retained, so the page may prompt again.
      if (!geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      // Both fine and coarse must already be held to grant without asking.
      if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html153690.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html153690.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored before any request or dialog, because the permission result and the dialog
      // listeners answer through these fields.
      pendingGeoCallback = callback;
      pendingGeoOrigin = origin;
      // When the system needs no rationale for either permission, the request goes out at once.
      // Otherwise the dialog below explains it first.
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html153690.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html153690.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
      {
        ActivityCompat.requestPermissions(Html153690.this, locationPermissions, 1);
        return;
      }
      String message = getString(R.string.location_permission_request);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          // The negative button denies the pending origin. The positive button goes on to the
          // system request.
          case DialogInterface.BUTTON_NEGATIVE:
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            break;
          case DialogInterface.BUTTON_POSITIVE:
            ActivityCompat.requestPermissions(Html153690.this, locationPermissions, 1);
            break;
          }
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the dialog, for example with Back, denies the origin just as the negative
          // button does.
          pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        }
      };
      // Both buttons share one listener, which tells them apart by the which value.
      new android.support.v7.app.AlertDialog.Builder(Html153690.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
  }
  
  private final class UrlWebViewClient
    extends WebViewClient
  {
    /**
     * Starts empty. It records the last link dispatched or loaded, which the about:blank branch of
     * handleUrlScheme replays.
     */
    String lastUrl = "";
    
    /**
     * Acts only when the failing URL equals currentUrl, so failures of other URLs, such as images
     * or scripts on the page, are ignored.
     */
    private void handleLoadError(final WebView view, String url)
    {
      if ((currentUrl != null) && (currentUrl.equals(url)))
      {
        // The blank page replaces the error page. Its URL is skipped by onPageStarted, so
        // currentUrl still holds the page to retry.
        view.loadUrl("about:blank");
        // The dialog is shown only while the activity is resumed and not finishing.
        if ((resumed) && (!isFinishing()))
        {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153690.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              if (currentUrl != null) {
                // currentUrl still names the failed page, because about:blank never replaces it.
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }
    
    /**
     * Returns true when the link was consumed and the WebView must not load it, and false to let
     * the WebView load it. The checks run in order, so an app link is handled before any scheme
     * test.
     */
    private boolean handleUrlScheme(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // An app link is consumed whether or not it opened; a toast reports the failure.
      if (UriSchemeHelper.isAppLink(uri))
      {
        if (!IntentHelper.openAppLink(Html153690.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // A tel link is converted to a dial URI and opened with ACTION_DIAL. If no dialer exists,
        // the dialer_not_available toast is shown.
        startActivityForAction(Intent.ACTION_DIAL, IntentFactory.createUri(UriSchemeHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // sms and smsto links are dispatched here only while external handling is off.
      if ((!externalSchemeHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        startActivityForIntent(IntentFactory.createUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In this branch every remaining link is sent outside the WebView, except unsupported ones,
      // which return false so the WebView loads them itself.
      if (externalSchemeHandling)
      {
        // Open the link outside the WebView; on failure show which URL could not be opened
        String externalUrl = null;
        Uri externalUri = null;
        try
        {
          if (UriSchemeHelper.isUnsupported(uri))
          {
            lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try
          {
            IntentHelper.openUrlInBrowser(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
          return true;
        }
        catch (Exception e) {}
        // If toExternalUri succeeded, externalUri is set and its form is shown in the error.
        // Otherwise the original URI is shown.
        if (UriSchemeHelper.isUnsupported(uri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.sanitize(UriSchemeHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }
        else if (externalUri != null)
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
          lastUrl = externalUrl;
        }
        else
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }
        return true;
      }
      // The webkit asset URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // For example, if lastUrl is "tel:123", the dialer is opened again; if it is an http page,
      // that page is loaded into the WebView instead of the blank page.
      if ("about:blank".equalsIgnoreCase(url))
      {
        // Re-dispatch the last URL if it used a scheme handled outside the WebView
        Uri lastUri = Uri.parse(lastUrl);
        boolean handledScheme = false;
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
            handledScheme = true;
          }
        }
        if (handledScheme) {
          handleUrlScheme(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // Any other URL is recorded and left for the WebView to load.
      lastUrl = url;
      return false;
    }
    
    /**
     * lastUrl is set before trying, so it holds the link even when no activity can handle it. An
     * errorMessageId of 0 suppresses the toast.
     */
    private boolean startActivityForAction(String action, Uri uri, int errorMessageId)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    /**
     * Like startActivityForAction, but the intent comes from IntentHelper.buildIntent with the
     * scheme, and a failure always shows the generic toast.
     */
    private boolean startActivityForIntent(Uri uri, String scheme)
    {
      lastUrl = uri.toString();
      try
      {
        Intent intent = IntentHelper.buildIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    public final void onPageFinished(WebView view, String url)
    {
      // Ends the loading state and the refresh animation that onPageStarted began.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Pushes the cookies gathered during this page load to storage.
      CookieSyncManager.getInstance().sync();
      // Once the blank page replacing an error has loaded, history is cleared, so canGoBack turns
      // false and Back then leaves the activity.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank never overwrites currentUrl, so Retry and the refresh item still reload the
      // real page.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      // Starts the refresh animation, or does nothing while the menu does not exist yet.
      animateRefreshIcon();
    }
    
    /**
     * The older error callback passes the failing URL directly; the API 24 overload below takes it
     * from the request. Both go to handleLoadError.
     */
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      handleLoadError(view, failingUrl);
    }
    
    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      handleLoadError(view, request.getUrl().toString());
    }
    
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      super.onReceivedSslError(view, handler, error);
    }
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    /**
     * On API 24 and later the request's URI goes straight to handleUrlScheme. The string overload
     * below parses it first.
     */
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlScheme(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed without loading and recorded as lastUrl.
      if ((url == null) || (url.equals("")))
      {
        lastUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      return handleUrlScheme(view, uri);
    }
  }
}
