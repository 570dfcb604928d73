/*
 * Shows HTML content in a WebView and sends links with special schemes to other apps. onCreate
 * configures the WebView, then loads one of three things: a bundled asset page named by an intent
 * extra, the saved WebView state, or a default URL from resources. PageClient keeps the current
 * URL and a loading flag; these drive the refresh menu item and a retry dialog shown when a load
 * fails. Links are routed by scheme to intents. ChromeClient answers geolocation prompts by
 * storing the callback and origin in fields, which onRequestPermissionsResult answers later for
 * request code 1. Lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev445584.app1024500;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html153689 extends MivorioActivity {

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it in once per
	 * instance.
	 */
	int appNameRes = -1;

	/**
	 * Both permissions are requested together under request code 1, and the result counts as
	 * success only if every entry is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	WebView webView;
	/**
	 * Last URL passed to onPageStarted other than about:blank; refresh, error handling and the
	 * retry dialog all reload it.
	 */
	private String currentUrl;
	private int pendingValue = -1;
	/**
	 * When true, links without a special scheme open in an external browser instead of the
	 * WebView, and sms/smsto links take that external path too.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu inflated mid-load can still start
	 * the refresh animation.
	 */
	private boolean pageLoading = false;
	MenuItem refreshItem;
	/**
	 * Set in onResume and cleared in onPause; the load-error dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * While false, setGeolocationEnabled is not called and every geolocation prompt is answered
	 * with a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer, kept between the prompt and the permission result, then cleared
	 * once it has been answered.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html153689_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The app name is looked up only once per instance.
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		setToolbarTitle(R.string.Html153689_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		// Both clients are installed before any URL is loaded, so the first navigation and its
		// errors already pass through them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// API 21 and up: allow mixed HTTP/HTTPS content in compatibility mode and accept
		// third-party cookies for this WebView.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all five zoom and viewport settings together; the on-screen zoom buttons
		// stay hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that views the URL with its MIME type; if no activity can
		// handle that, the URL opens in a browser.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrlInBrowser(Html153689.this.webView.getContext(), url);
				}
			}
		});

		String contentPage = "";
		Intent i = getIntent();
		if (i != null) {
			contentPage = i.getStringExtra(IntentHelper.NAVIGATION_PAGE);
		}

		if (contentPage != null && !contentPage.equals("")) {
			String url = "file:///android_asset/Html153689" + contentPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html153689_webview_content));
			}
		}

		// The ad is loaded into the content ad layout after the page load has been started.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no asset page extra is
		// present.
		webView.saveState(outState);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches both requestPermissions calls in ChromeClient; other codes, or a result
		// with no pending callback, go to the superclass.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			boolean success = false;
			// An empty grant array counts as a denial; otherwise any entry that is not granted
			// makes the whole result false.
			if (grantResults.length > 0) {
				success = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			}

			// The final false asks WebView not to remember the decision, so the origin is prompted
			// again next time. Clearing the fields keeps a later result from answering the same
			// callback twice.
			locationCallback.invoke(locationOrigin, success, false);
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// The expanded refresh action view serves as the loading indicator; nothing happens
			// before the menu has been inflated.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the activity handles the key only when there
		// is no page to return to.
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

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is captured here because onPageStarted may already have run; in that case the
		// animation is started now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// currentUrl is reloaded instead of calling reload(), because after an error the
				// WebView is showing about:blank; reload() is used only when no URL has been
				// recorded yet.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Calls WebView.onPause through reflection and stops cookie syncing; resumed then turns
		// off error dialogs until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// Reloads the ad into the same layout that onCreate used.
		AdHelper.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Last URL routed by the link handling, replayed when about:blank is requested.
		 */
		String lastUrl = "";

		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that blanking the page after an error keeps the failed URL
			// available for a retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();

		}

		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after each page. When the blank placeholder finishes, history is
			// cleared so Back does not lead through the failed page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		private void handleLoadError(final WebView view, String url) {
			// Only a failure of the main page URL is handled. Failing subresources with other URLs
			// are ignored. The page is replaced by about:blank, and the dialog appears only while
			// the activity is resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html153689.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still holds the failed URL here, since onPageStarted
								// skips about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}

			}
		}

		/**
		 * Both onReceivedError overloads pass the failing URL to handleLoadError.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			String url = request.getUrl().toString();
			handleLoadError(view, url);
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Both overrides end in handleUrl; returning true stops the WebView from loading the URL
		 * itself.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String uriString) {
			// A null or empty URL is recorded and the navigation is cancelled.
			if (uriString != null && !uriString.equals("")) {
				return handleUrl(view, Uri.parse(uriString));
			}

			lastUrl = uriString;
			return true;
		}

		/**
		 * Records the URL before trying. Any exception, not only a missing activity, returns false
		 * and shows the toast unless the message id is 0. Callers in handleUrl ignore the return
		 * value.
		 */
		private boolean launchIntent(String platformAction, Uri data, int errorMessageId) {
			Intent intent;
			boolean success = true;
			lastUrl = data.toString();

			try {
				intent = new Intent(platformAction, data);
				startActivity(intent);
			} catch (Exception ex) {
				success = false;
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return success;
		}

		/**
		 * Like launchIntent, but the intent comes from IntentHelper.buildIntent and a failure
		 * always shows the generic no-app message.
		 */
		private boolean openWithChooser(Uri data, String scheme) {
			boolean success = false;
			lastUrl = data.toString();

			try {
				Intent intent = IntentHelper.buildIntent(data, scheme);
				startActivity(intent);
				success = true;
			} catch (Exception ex) {
				success = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return success;
		}

		/**
		 * Checks run in order: app links, then fixed schemes, then external-link mode, then the
		 * webkit asset URL, then about:blank replay. Anything else returns false so the WebView
		 * loads it.
		 */
		private boolean handleUrl(WebView view, Uri data) {
			String scheme = data.getScheme();
			String urlString = data.toString();
			boolean success = false;

			if (UriSchemeHelper.isAppLink(data)) {
				if (!IntentHelper.openAppLink(Html153689.this, data)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = data.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI for ACTION_DIAL. The result is true even
				// if no dialer exists, so the WebView never loads a tel link.
				data = IntentFactory.createUri(UriSchemeHelper.toDialUri(data), 5432);
				launchIntent(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
				success = true;
			} else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				data = IntentFactory.createUri(data, 5432);
				openWithChooser(data, scheme);
				success = true;
			} else if ("mailto".equals(scheme)) {
				data = IntentFactory.createUri(data, 5418);
				launchIntent(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
				success = true;
			} else if ("geo".equals(scheme)) {
				data = IntentFactory.createUri(data, 5418);
				launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
				success = true;
			} else if ("market".equals(scheme)) {
				data = IntentFactory.createUri(data, 5432);
				launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
				success = true;
			} else if ("vnd.youtube".equals(scheme)) {
				data = IntentFactory.createUri(data, 5383);
				launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
				success = true;
			} else if (externalLinksEnabled) {
				Uri externalUri = null;
				String externalUrlString = null;
				// Every path through this branch returns true except the isUnsupported case.
				// A failed external open is reported with a toast and never falls back to loading
				// in the WebView.
				try {
					if (UriSchemeHelper.isUnsupported(data)) {
						lastUrl = urlString;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(data);
					externalUrlString = externalUri.toString();
					try {
						IntentHelper.openUrlInBrowser(view.getContext(), externalUrlString);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					success = true;
					lastUrl = externalUrlString;
				} catch (Exception ex) {
					success = false;
				}

				// This block runs only after an exception. The toast shows the most specific URL
				// available: the sanitized original if it is unsupported, the converted external
				// URI if conversion succeeded, otherwise the original.
				if (!success) {
					if (UriSchemeHelper.isUnsupported(data)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.sanitize(UriSchemeHelper.getDisplayUrl(data))), Toast.LENGTH_SHORT).show();
						success = true;
						lastUrl = urlString;
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						success = true;
						lastUrl = externalUrlString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeHelper.getDisplayUrl(data)), Toast.LENGTH_SHORT).show();
						success = true;
						lastUrl = urlString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				// Returning false lets the WebView load this asset URL itself.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// about:blank replays the last routed URL. With lastUrl "tel:123", handleSpecial
				// becomes true and the recursive handleUrl reaches the tel branch again. A plain
				// http URL is loaded back into the WebView instead.
				data = Uri.parse(lastUrl);
				boolean handleSpecial = false;
				if (data != null) {
					String dataScheme = data.getScheme();
					// "mivorio" is only listed here; if the recorded URL has that scheme, the
					// replay depends on the app-link check at the top.
					if ("mivorio".equals(dataScheme) || "tel".equals(dataScheme) || "mailto".equals(dataScheme) || "geo".equals(dataScheme) || "market".equals(dataScheme) || "vnd.youtube".equals(dataScheme) || "sms".equals(dataScheme)
							|| "smsto".equals(dataScheme)) {
						handleSpecial = true;
					}
				}
				if (handleSpecial) {
					handleUrl(view, data);
				} else {
					view.loadUrl(lastUrl);
				}
				success = true;
			} else {
				// An unclaimed URL is recorded and left for the WebView to load.
				success = false;
				lastUrl = urlString;
			}

			return success;
		}
	}

	private final class ChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimated size, so an estimate of 5 MB gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Allows the origin at once if both location permissions are already held. Otherwise
			// the callback waits in fields until a permission result arrives, or until the
			// rationale dialog is refused or cancelled.
			if (geolocationEnabled) {
				// Let's check to make sure we have permission to access location on this device
				if (ContextCompat.checkSelfPermission(Html153689.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html153689.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					locationCallback = callback;
					locationOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html153689.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html153689.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonSelectionListener = new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									locationCallback.invoke(locationOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The answer arrives later in onRequestPermissionsResult,
									// which uses the stored origin and callback.
									ActivityCompat.requestPermissions(Html153689.this, locationPermissions, 1);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html153689.this);
						android.support.v7.app.AlertDialog dialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, buttonSelectionListener).setNegativeButton(android.R.string.cancel, buttonSelectionListener).setOnCancelListener(dismissListener).create();
						dialog.show();

					} else {
						ActivityCompat.requestPermissions(Html153689.this, locationPermissions, 1);
					}
				}

			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Does nothing if webView
	 * is null, and ignores lookup and invocation failures.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				try {
					m.invoke(webView);
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (NoSuchMethodException e) {
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to analytics for this activity.
		return "HTML Archive";
	}
}
