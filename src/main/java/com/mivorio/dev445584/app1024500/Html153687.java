/*
 * Shows a web page in a WebView, loading a bundled asset page named by the launching intent, else
 * the saved WebView state, else a default address from resources. A chrome client grows storage
 * quotas and answers geolocation prompts. When it must ask for runtime location permission, it
 * parks the WebView callback in two fields that onRequestPermissionsResult later answers and
 * clears. A page client routes each link: app links and phone, sms, mail, map, market and video
 * schemes go to other apps, external mode sends the rest to a browser, and a remembered last URL
 * lets an about:blank navigation be re-routed. Page start and finish drive pageLoading and the
 * refresh item's action view, and a load error on the current page swaps in about:blank and offers
 * a retry dialog.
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
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html153687 extends MivorioActivity
   {
   /**
    * Address of the last page that started loading, excluding about:blank. Refresh and the retry
    * dialog reload it, and showOfflineDialog compares failing URLs against it.
    */
   private String     pageUrl;
   /**
    * True between onResume and onPause; the offline dialog is only built while it is set.
    */
   private boolean    resumed;

   WebView            webView;
   /**
    * Stays null until onCreateOptionsMenu runs, so every use checks it first.
    */
   MenuItem           refreshItem;

   /**
    * Holds -1 until onCreate reads the app name resource, so the lookup happens at most once per
    * instance.
    */
   int                appNameRes  = -1;

   private int        spareInt    = -1;

   /**
    * When true, sms links skip their own branch and every URI not caught by an earlier scheme
    * check is handed to a browser instead of loading in the WebView.
    */
   private boolean    externalHandling = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished; a menu created mid-load reads it to start
    * spinning at once.
    */
   private boolean    pageLoading      = false;
   /**
    * While false, onGeolocationPermissionsShowPrompt denies every origin and the WebView's
    * geolocation setting is left untouched.
    */
   private boolean    geolocationEnabled   = false;
   /**
    * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
    * onCreate.
    */
   private boolean    zoomEnabled          = true;

   /**
    * Static, so one checker instance serves every instance of this activity.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   @Override
   protected boolean isParentReachable()
      {
      return parentChecker.isReachable(this, "material");
      }

   @Override
   public String[] getParentClassNamesArray()
      {
      return getResources().getStringArray(R.array.activity_000_classes);
      }

   @Override
   protected String getActivityTitleForAnalytics()
      {
      return getString(R.string.Html153687_activity_title);
      }

   @Override
   protected void setContentView()
      {
      setContentView(R.layout.webview_main);
      }

   @Override
   public void onCreate(Bundle savedInstanceState)
      {
      super.onCreate(savedInstanceState);

      // -1 means the app name has not been read yet.
      if (appNameRes == -1)
         {
         appNameRes = AppInfo.getAppNameRes(this);
         }

      setToolbarTitle(R.string.Html153687_activity_title);

      // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
      // getInstance.
      CookieSyncManager
           .createInstance(this);

      webView = findViewById(R.id.webView1);

      // Both clients are attached before any loadUrl, so the first page's start, finish and link
      // routing go through them.
      webView.setWebChromeClient(new WebChromeHandler());
      if (geolocationEnabled)
      	{
      	webView.getSettings().setGeolocationEnabled(true);
      	}
      webView.setWebViewClient(new WebPageClient());

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);

      webView.getSettings().setDatabaseEnabled(true);
      // Database files go under the app's own data directory, built from the package name.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

      webView.getSettings().setDomStorageEnabled(true);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      	{
      	// Compatibility mode lets a secure page load some insecure subresources. From Lollipop on,
      	// third-party cookies must be enabled per WebView, which is why this sits behind the
      	// version check.
      	webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      	}

      if (Build.VERSION.SDK_INT > 7)
         {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
         }

      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // A download hands the URL and MIME type to any app that can view them. If no app resolves
      // that intent, the URL is opened in a browser instead.
      webView.setDownloadListener(new DownloadListener()
         {
         public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, String mimeType,
               final long contentLength)
            {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try
               {
               startActivity(intent);
               }
            catch (final ActivityNotFoundException e)
               {
               IntentHelper.openUrlInBrowser(webView
                    .getContext(), url);
               }
            }
         }

      );

      // getStringExtra returns null when the extra is absent, so the check below tests for both
      // null and empty.
      String pageName = "";
      final Intent intent = getIntent();

      if (intent != null)
         {
         pageName = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
         }

      // A named asset page wins over saved state, which wins over the default address. The name is
      // appended with no separator, so the extra must carry its own leading slash, as in
      // "/help.html".
      if (pageName != null && !pageName.equals(""))
         {
         final String pageAddress = "file:///android_asset/Html153687" + pageName;

         webView.loadUrl(pageAddress);
         }
      else if (savedInstanceState != null)
         {
         // Brings back the back/forward list that onSaveInstanceState stored.
         webView.restoreState(savedInstanceState);
         }
      else
         {
         webView.loadUrl(getString(R.string.Html153687_webview_content));
         }

      final LinearLayout adLayout = findViewById(R.id.contentAdLayout);

      // onDelayedAdLoad repeats this same call into the same layout.
      AdHelper.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
      }

   @Override
   public void onSaveInstanceState(Bundle outState)
      {
      super.onSaveInstanceState(outState);
      // Stores the WebView history so that a recreated activity without a page extra restores it
      // in onCreate.
      webView.saveState(outState);
      }

   /**
    * Geolocation request waiting for a permission result or a rationale dialog answer. It is set
    * in onGeolocationPermissionsShowPrompt and cleared once answered.
    */
   private GeolocationPermissions.Callback locationCallback = null;
   private String locationOrigin = null;

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
      {
      // Only request code 1 with a pending callback is handled here. Every other result goes to
      // the base class.
      if (requestCode == 1 && locationCallback != null && locationOrigin != null)
      	{
      	// granted only if results came back and all of them are granted
      	boolean all = grantResults.length > 0;

         if (grantResults.length > 0)
            {
            for (int result : grantResults)
               {
               if (result != PackageManager.PERMISSION_GRANTED)
                  {
                  all = false;
                  break;
                  }
               }
            }

      	// The false third argument tells the WebView not to retain the decision. Clearing the
      	// fields afterwards stops a later result from answering the same prompt twice.
      	locationCallback.invoke(locationOrigin, all, false);
      	locationCallback = null;
      	locationOrigin = null;
      	}
      else
      	{
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      	}
      }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
      {
      getMenuInflater()
           .inflate(R.menu.webview_options_menu, menu);

      refreshItem = menu.findItem(R.id.refresh);

      // Covers a page that began loading before the menu existed, when startRefreshSpin had no
      // item to expand.
      if (pageLoading)
         {
         startRefreshSpin();
         }

      return super.onCreateOptionsMenu(menu);
      }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
      {

      switch (item.getItemId())
         {
         case R.id.refresh:
            // Reloads pageUrl when known, otherwise the current page. Because pageUrl skips
            // about:blank, after an error placeholder this reloads the failed page rather than the
            // blank one.
            if (webView != null)
               {
               if (pageUrl != null)
                  {
                  webView.loadUrl(pageUrl);
                  }
               else
                  {
                  webView.reload();
                  }
               }
            return true;
         default:
         }

      return super.onOptionsItemSelected(item);
      }

   protected final void startRefreshSpin()
      {
      if (refreshItem != null)
         {
         // Expanding the refresh item shows its action view while a page loads; onPageFinished
         // collapses it.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         }
      }

   @Override
   protected void onPause()
      {
      super.onPause();

      // The WebView's pause is called by name through reflection. If the method is missing or
      // throws, the exception is dropped and the lifecycle goes on.
      invokeWebViewMethod("onPause");

      CookieSyncManager
           .getInstance().stopSync();
      resumed = false;
      }

   @Override
   protected void onDestroy()
      {
      super.onDestroy();
      }

   @Override
   protected void onResume()
      {
      super.onResume();

      invokeWebViewMethod("onResume");

      CookieSyncManager
           .getInstance().startSync();
      resumed = true;
      }

   @Override
   protected void onStart()
      {
      super.onStart();
      }

   @Override
   protected void onStop()
      {
      super.onStop();
      }


   @Override
   public void onBackPressed()
      {
      super.onBackPressed();
      }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
      {
      // Back steps through WebView history first; the activity handles the key only when no
      // history is left.
      if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
         {
         webView.goBack();
         return true;
         }

      return super.onKeyDown(keyCode, event);
      }

   private void invokeWebViewMethod(String methodName)
      {
      if (webView != null)
         {
         try
            {
            // getMethod finds only a public method taking no arguments with that exact name.
            WebView.class.getMethod(methodName)
                 .invoke(webView);
            }
         catch (final NoSuchMethodException ignored)
            {
            }
         catch (final IllegalAccessException ignored)
            {
            }
         catch (final InvocationTargetException exception)
            {
            }
         }
      }

   /**
    * Chrome callbacks for storage quota and geolocation prompts. The geolocation callback is
    * shared with the activity through locationCallback and locationOrigin.
    */
   private final class WebChromeHandler extends WebChromeClient
      {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
         {
         // Grants twice the estimated size, so an estimate of 5 MB becomes a quota of 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2);
         }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      	{
      	if (!geolocationEnabled)
      		{
      		callback.invoke(origin, false, false);
      		return;
      		}
      	else
      		{
		      // Permission is granted at once only when both fine and coarse location are already
		      // held.
		      if (ContextCompat.checkSelfPermission(Html153687.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
		      	 ContextCompat.checkSelfPermission(Html153687.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		         {
		      	callback.invoke(origin, true, false);
		         return;
		         }

			   // Saved so that the dialog buttons or onRequestPermissionsResult can answer this
			   // origin later.
			   locationCallback = callback;
			   locationOrigin = origin;

            // The rationale check is true when the user denied a permission earlier without
            // blocking further requests. In that case a dialog explains the request before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html153687.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            	 ActivityCompat.shouldShowRequestPermissionRationale(Html153687.this, Manifest.permission.ACCESS_COARSE_LOCATION))
               {
               final String message = getString(R.string.location_permission_request);

               final DialogInterface.OnClickListener handleResult =
                  new DialogInterface.OnClickListener()
                                     {
                                     public void onClick(DialogInterface d, int which)
                                        {
                                        // Negative denies the request. Positive asks for
                                        // permission, and the answer arrives in
                                        // onRequestPermissionsResult. Any other button leaves the
                                        // callback pending.
                                        switch (which)
                                           {
                                           case DialogInterface.BUTTON_NEGATIVE:
                                           	locationCallback.invoke(locationOrigin, false, false);
                                           	break;
                                           case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Html153687.this, locationPermissions, 1);
                                              return;
                                           default:
                                              // just close it
                                           }
                                        }
                                     };

               // Dismissing the dialog with back or an outside touch counts as a denial.
               final DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener()
							   {
								public void onCancel(DialogInterface dialog)
									{
									locationCallback.invoke(locationOrigin, false, false);
									}
							   };

               final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153687.this);

               builder.setMessage(message);
               builder.setPositiveButton(android.R.string.ok, handleResult);
               builder.setNegativeButton(android.R.string.cancel, handleResult);
               builder.setOnCancelListener(cancelListener);

               builder.create().show();
               }
            else
               {
               // No explanation is needed, so permission is requested directly with request code
               // 1.
               ActivityCompat.requestPermissions(Html153687.this, locationPermissions, 1);
               }
      		}
      	}
      }

   /**
    * Routes each navigation and tracks load state for the activity. lastUrl records the last
    * address it routed, so an about:blank request can be sent back there.
    */
   private final class WebPageClient extends WebViewClient
      {
      /**
       * Updated on nearly every routing decision, including failed external launches, so an
       * about:blank request can retry it.
       */
      String lastUrl = "";

      /**
       * Returns true when the URL was consumed here, so the WebView must not load it. Returns
       * false to let the WebView load it. Checks run in order and the first match wins.
       */
      private boolean handleUrlScheme(final WebView view, Uri uri)
         {
         final String scheme = uri.getScheme();
         final String url = uri.toString();

         if (UriSchemeHelper.isAppLink(uri))
            {
            if (!IntentHelper.openAppLink(Html153687.this, uri))
               {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
               }
            lastUrl = uri.toString();
            return true;
            }

         if ("tel".equals(scheme))
            {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            launchExternalIntent(Intent.ACTION_DIAL, IntentFactory.createUri(UriSchemeHelper.toDialUri(uri), 5432),
                 R.string.dialer_not_available);
            return true;
            }

         // In external mode sms links skip this branch and reach the browser branch below.
         if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
         	{
         	launchUriWithScheme(IntentFactory.createUri(uri, 5432), scheme);
         	return true;
         	}

         if ("mailto".equals(scheme))
            {
            launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418),
                 R.string.no_email_clients_configured);
            return true;
            }

         if ("geo".equals(scheme))
            {
            launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418),
                 R.string.no_app_found_to_open_map_location);
            return true;
            }

         if ("market".equals(scheme))
            {
            launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5432),
                 R.string.no_app_found_to_open_market_link);
            return true;
            }

         if ("vnd.youtube".equals(scheme))
            {
            launchExternalIntent(Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5383),
                 R.string.no_app_found_to_open_url);
            return true;
            }

         // External mode keeps WebView links inside the view and hands every other URI, converted
         // by IntentFactory.toExternalUri, to the browser.
         if (externalHandling)
            {
            // Set once the browser attempt finishes, even when no browser was found and the toast
            // was shown.
            boolean success = false;
            Uri viewUri = null;
            String viewUrl = null;

            try
               {
               // Unsupported URIs return false, so the WebView tries to load them itself.
               if (UriSchemeHelper.isUnsupported(uri))
                  {
                  lastUrl = url;
                  return false;
                  }

               viewUri = IntentFactory.toExternalUri(uri);
               viewUrl = viewUri.toString();

               try
                  {
                  IntentHelper.openUrlInBrowser(view.getContext(),
                       viewUrl);
                  }
               catch (final ActivityNotFoundException exception1)
                  {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
               success = true;
               }
            catch (final Exception exception)
               {
               // will handle below
               }

            // Reaching the code past this block means conversion or opening threw. The toast then
            // shows the most specific address available: the sanitized original if unsupported,
            // else the converted URI, else the original.
            if (success)
               {
               lastUrl = viewUrl;
               return true;
               }

            if (UriSchemeHelper.isUnsupported(uri))
               {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                    UriSchemeHelper.sanitize(UriSchemeHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
               lastUrl = url;
               }
            else if (viewUri != null)
               {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                    UriSchemeHelper.getDisplayUrl(viewUri)), Toast.LENGTH_SHORT).show();
               lastUrl = viewUrl;
               }
            else
               {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                    UriSchemeHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
               lastUrl = url;
               }

            return true;
            }

         // This asset path is left for the WebView to load.
         if ("file:///android_asset/webkit/".equals(url))
            {
            return false;
            }

         // A request for about:blank re-routes lastUrl. If its scheme is one of those listed, it
         // goes through the matching branch again; otherwise lastUrl is loaded in the WebView. For
         // example, a lastUrl with the geo scheme opens the map app again.
         if ("about:blank".equalsIgnoreCase(url))
            {
            uri = Uri.parse(lastUrl);

            boolean canHandle = false;

            if (uri != null)
               {
               final String newScheme = uri.getScheme();

               if ("mivorio".equals(newScheme) || "tel".equals(newScheme) ||
                    "mailto".equals(newScheme) || "geo".equals(newScheme) || "market".equals(newScheme) ||
                    "vnd.youtube".equals(newScheme) || "sms".equals(newScheme) || "smsto".equals(newScheme))
                  {
                  canHandle = true;
                  }
               }

            if (canHandle)
               {
               handleUrlScheme(view, uri);
               }
            else
               {
               view.loadUrl(lastUrl);
               }
            return true;
            }

         // Ordinary link: remember it and let the WebView load it.
         lastUrl = url;

         return false;
         }

      @TargetApi(24)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
         {
         // The request-based overload hands its Uri straight to the shared router; the string
         // overload below parses first.
         return handleUrlScheme(view, request.getUrl());
         }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
         // A null or empty URL is swallowed, so nothing loads.
         if (url == null || url.equals(""))
            {
            lastUrl = url;
            return true;
            }

         return handleUrlScheme(view, Uri.parse(url));
         }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
         {
         return super.shouldInterceptRequest(view, url);
         }

      private boolean launchExternalIntent(String action, Uri uri, int errorMessageId)
         {
         // Recorded before the launch so that lastUrl names this target even when no app handles
         // it.
         lastUrl = uri.toString();

         try
            {
            Intent i = new Intent(action, uri);
            startActivity(i);
            return true;
            }
         catch (Exception exception)
            {
            // A message id of 0 suppresses the toast.
            if (errorMessageId != 0)
               {
               Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
               }
            return false;
            }
         }

      private boolean launchUriWithScheme(Uri uri, String scheme)
      	{
			lastUrl = uri.toString();

      	try
      		{
      		// The scheme is passed along so the helper can build an intent suited to sms or smsto.
      		Intent intent = IntentHelper.buildIntent(uri, scheme);
      		startActivity(intent);
      		return true;
      		}
      	catch (Exception exception)
      		{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      		return false;
      		}
      	}

      @Override
      public void onLoadResource(WebView view, String url)
         {
         }

      @Override
      public void onPageFinished(WebView view, String url)
         {
         pageLoading = false;

         if (refreshItem != null)
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

         // Flushes cookies to storage after each finished page.
         CookieSyncManager.getInstance()
              .sync();

         // Once the error placeholder has loaded, history is cleared, so Back does not step into
         // entries from before the failure.
         if (url.equals("about:blank"))
            {
            view.clearHistory();
            }
         }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
         {
         // Skipping about:blank keeps the failed address in pageUrl for refresh and retry.
         if (!url.equals("about:blank"))
            {
            pageUrl = url;
            }

         pageLoading = true;

         startRefreshSpin();
         }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
         {
         // Older error callback. Both overloads pass the failing URL to showOfflineDialog, which
         // ignores errors for anything but the current page.
         showOfflineDialog(view, failingUrl);
         }

      @TargetApi(24)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
         {
         showOfflineDialog(view, request.getUrl().toString());
         }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
         {
         // Uses the default handling, which cancels the load on a certificate error.
         super.onReceivedSslError(view, handler, error);
         }

      private void showOfflineDialog(final WebView view, final String url)
         {
         if (pageUrl != null && pageUrl.equals(url))
            {
            view.loadUrl("about:blank");

            // The placeholder still loads when the activity is paused or finishing, but the dialog
            // is skipped then.
            if (resumed && !isFinishing())
               {
               final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153687.this);

               builder.setTitle("No Internet connection");

               builder.setMessage("Please check your connection and try again.");

               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                  {
                  public void onClick(DialogInterface dialog, int which)
                     {
                     // pageUrl still holds the failed address, because the about:blank placeholder
                     // is never recorded.
                     if (pageUrl != null)
                        {
                        view.loadUrl(pageUrl);
                        }
                     }
                  }

               );
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                  {
                  public void onClick(DialogInterface dialog, int which)
                     {
                     dialog.dismiss();
                     }
                  }

               );

               builder.create().show();
               }
            }
         }
      }

   @Override
   public void onDelayedAdLoad()
      {
      super.onDelayedAdLoad();

      final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      // Loads the content ad again into the same layout that onCreate used.
      AdHelper.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
      }

   @Override
   protected boolean isDetailActivity()
      {
      return false;
      }

   @Override
   protected boolean getHandleCustomWindowColor()
      {
      return false;
      }

   @Override
   protected boolean isToolbarEnabled()
	   {
	   return true;
	   }

	@Override
	protected String getActivityTypeForAnalytics()
		{
		// Type label reported to analytics for this screen.
		return "HTML Archive";
		}

	/**
	 * Both permissions are requested together with request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	}
