/*
 * Shows one WebView screen that loads a bundled asset page named in the launching intent, a saved
 * state, or a configured start URL, in that order of preference. PageViewClient sends each
 * navigation through handleUrlOverride, which hands tel, sms, mailto, geo, market and video links
 * to other apps and lets other URLs load in place. It tracks two separate lastUrl values: the
 * activity's copy, updated when a page starts, drives retry and refresh, and the client's own copy
 * drives the about:blank return. ChromeClient holds a geolocation prompt in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it. The lifecycle methods forward pause and
 * resume to the WebView and cookie sync, and the resumed flag decides whether error dialogs may
 * appear.
 */
package com.mivorio.dev94720.app323790;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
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

public class Website_1618880357_ecdb690414 extends MivorioActivity {
	/**
	 * Set in onCreate and set to null by onRenderProcessGone, so most later uses check for null
	 * first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; its action view becomes a ProgressBar while a page
	 * loads and is reset to null in onPageFinished.
	 */
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; used by the connection-error check, the Retry button
	 * and the refresh item. PageViewClient has its own field with the same name.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; showConnectionError builds its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	int menuIndex = -1;
	private int pendingId = -1;
	/**
	 * Both location permissions are requested together under REQUEST_CODE_LOCATION_PERMISSION.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
	private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();
	/**
	 * When true, sms links skip launchExternalIntent and any link not matched by an earlier scheme
	 * check goes to handleUrlOverride's external branch; it starts false.
	 */
	private boolean externalHandling = false;

	/**
	 * True from onPageStarted to onPageFinished, so a menu built in the middle of a load can still
	 * show the spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView's geolocation setting stays off and every prompt reaching
	 * ChromeClient is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds a pending geolocation prompt while a runtime permission request is outstanding;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback  geoCallback = null;
	private String geoOrigin = null;
	
	// Calls a public no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) 
    {
         if (webView != null) {
        	 try {
	        	 // getMethod finds only public methods with no parameters; any other name throws
	        	 // NoSuchMethodException, which is ignored below.
	        	 Method m = WebView.class.getMethod(methodName);
	             m.invoke(webView);
        	 } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        	 }
         }
    } 

    /**
     * Swaps the refresh icon for an indeterminate ProgressBar; onPageFinished puts the icon back
     * by clearing the action view. Called from onPageStarted and onCreateOptionsMenu.
     */
    protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(this));
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1618880357_ecdb690414_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
	    return helper.isParentReachable(this, "material");
	}
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the menu index only while it still holds the -1 default.
		if (menuIndex == -1)
			menuIndex = AppConfig.getMenuIndex(this);
		this.setToolbarTitle(R.string.Website_1618880357_ecdb690414_activity_title);
		// The CookieSyncManager instance has to exist before onPageFinished, onPause and onResume
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		class PageViewClient extends WebViewClient {
			/**
			 * Shadows the activity's lastUrl. The launchers and handleUrlOverride read and write
			 * this copy, and the about:blank branch returns to it.
			 */
			String lastUrl = "";

			private void showConnectionError(final WebView view, final String url) {
				if (Website_1618880357_ecdb690414.this.lastUrl != null && Website_1618880357_ecdb690414.this.lastUrl.equals(url)) {
					// onPageStarted does not record about:blank, so the activity's lastUrl still
					// names the failed page for Retry, and onPageFinished clears history when this
					// blank page finishes.
					view.loadUrl("about:blank");
					if (Website_1618880357_ecdb690414.this.resumed && !Website_1618880357_ecdb690414.this.isFinishing()) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1618880357_ecdb690414.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (Website_1618880357_ecdb690414.this.lastUrl != null)
									view.loadUrl(Website_1618880357_ecdb690414.this.lastUrl);
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}

			@Override
			public void onLoadResource(final WebView view, final String url) {
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Ends the loading state and flushes cookies to storage once a page finishes.
				loading = false;
				if (refreshItem != null) {
					refreshItem.setActionView(null);
				}
				CookieSyncManager.getInstance().sync();
				// If the target URL was not handled by the browser, "about:blank" will be laid over it. When that page is finished, clear
				// the history.
				if (url.equals("about:blank")) {
					view.clearHistory();
				}
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				// Skipping about:blank keeps the real page in lastUrl, so Retry and refresh fetch
				// the page that failed rather than the blank one.
				if (!url.equals("about:blank"))
					Website_1618880357_ecdb690414.this.lastUrl = url;
				loading = true;
				updateRefreshIcon();
			}

			/**
			 * Records the URI before trying it. Returns true if an activity started and false on
			 * any exception, showing the toast only when the message id is non-zero.
			 * handleUrlOverride ignores this result and consumes the link either way.
			 */
			private boolean launchIntentWithFallback(String action, Uri uri, int noAppFoundErrorMessage) {
				lastUrl = uri.toString();
				try {
					Intent intent = new Intent(action, uri);
					Website_1618880357_ecdb690414.this.startActivity(intent);
					return true;
				} catch (final Exception ex) {
					if (noAppFoundErrorMessage != 0)
						Toast.makeText(getApplicationContext(), noAppFoundErrorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			/**
			 * Like launchIntentWithFallback, but IntentUtils builds the intent from the URI and
			 * scheme, and a failure always shows the generic no-app toast.
			 */
			private boolean launchExternalIntent(Uri uri, String scheme) {
				lastUrl = uri.toString();
				try {
					final Intent intent = IntentUtils.createIntent(uri, scheme);
					Website_1618880357_ecdb690414.this.startActivity(intent);
					return true;
				} catch (final Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			/**
			 * Returns true to stop the WebView from loading the URI and false to let it load.
			 * Checks run in a fixed order: app links, then the fixed schemes, then the external
			 * branch, the asset page, about:blank, and finally the default load. With
			 * externalHandling on, sms links fall through to the external branch.
			 */
			private boolean handleUrlOverride(final WebView view, final Uri uri) {
				String scheme = uri.getScheme();
				String url = uri.toString();
				// A failed app link only shows a toast, and the navigation is still consumed.
				if (UriUtils.isAppLink(uri)) {
					if (!IntentUtils.openAppLink(Website_1618880357_ecdb690414.this, uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uri.toString();
					return true;
				} else if ("tel".equals(scheme)) {
					// ACTION_DIAL opens the dialer with the normalized number filled in rather
					// than placing the call.
					launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.wrap(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
					return true;
				} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					launchExternalIntent(IntentFactory.wrap(uri, 5432), scheme);
					return true;
				} else if ("mailto".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5418), R.string.no_email_clients_configured);
					return true;
				} else if ("geo".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				} else if ("market".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				} else if ("vnd.youtube".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else if (externalHandling) {
					// Open the URL outside the web view unless it is meant to stay in the app
					String scrubbedUri = null;
					// Declared outside the try so the catch can tell how far it got: a non-null
					// unwrappedUri means unwrapping finished and a later step threw.
					Uri unwrappedUri = null;
					try {
						// In-app URIs are recorded and left to the WebView.
						if (UriUtils.isInAppUri(uri)) {
							lastUrl = url;
							return false;
						} else {
							unwrappedUri = IntentFactory.unwrap(uri);
							scrubbedUri = unwrappedUri.toString();
							try {
								// A missing handler only shows a toast; the link is still
								// consumed.
								IntentUtils.openUrl(view.getContext(), scrubbedUri);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}

							lastUrl = scrubbedUri;
							return true;
						}
					} catch (Exception ex) {
						// Chooses which URI to name in the failure toast. Each path through this
						// catch returns true, so the WebView never loads the link.
						if (UriUtils.isInAppUri(uri))
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))),
								Toast.LENGTH_SHORT).show();
						else if (unwrappedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(unwrappedUri)), Toast.LENGTH_SHORT)
								.show();
							lastUrl = scrubbedUri;
							return true;
						} else
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = url;
						return true;
					}
				} else if ("file:///android_asset/webkit/".equals(url))
					// Let the web view load this asset URL
					return false;
				else if ("about:blank".equalsIgnoreCase(url)) {
					// Don't navigate to this URL, instead return to the page we were just on.
					Uri lastUri = Uri.parse(lastUrl);
					// These schemes match the ones handled above, plus "mivorio". An about:blank
					// that follows such a link relaunches it instead of loading it into the page.
					boolean useInAppLaunchers = false;
					if (lastUri != null) {
						// scheme is reused here for the previous URI, not for about:blank.
						scheme = lastUri.getScheme();
						useInAppLaunchers = (("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)
								|| "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)));
					}
					if (useInAppLaunchers) {
						// The recursive call gets a URI with one of the listed schemes, not
						// "about", so it cannot come back to this branch.
						handleUrlOverride(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				// No intent overrides, load the URL into the web view
				lastUrl = url;
				return false;
			}

			@SuppressWarnings("javadoc")
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// A null or empty URL is consumed without loading anything.
				if (url == null || url.equals("")) {
					lastUrl = url;
					return true;
				}
				// The string overload and the WebResourceRequest overload both end in
				// handleUrlOverride, so the link rules are the same on every platform level.
				return handleUrlOverride(view, Uri.parse(url));
			}

			@Override
		    @TargetApi(Build.VERSION_CODES.N)
		    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrlOverride(view, request.getUrl());
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				// The older callback passes the failing URL directly; showConnectionError filters
				// it against the current page.
				showConnectionError(view, failingUrl);
			}

			@Override
			@TargetApi(Build.VERSION_CODES.N)
		    public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
				error.getErrorCode();
				// Uses the request URL so that subresource failures are filtered the same way as
				// in the string overload.
				showConnectionError(view, request.getUrl().toString());
			}

			@Override
		    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		        // Returning true keeps the app process alive after the renderer dies. The
		        // destroyed WebView must not be used again, so it leaves the layout and the null
		        // checks in invokeWebViewMethod, refresh, onKeyDown and onSaveInstanceState skip it.
		        if (webView != null) {
			        ((ViewGroup) webView.getParent()).removeView(webView);
			        webView.destroy();
			        webView = null;
		        }
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			    // Returns the default result, letting the WebView fetch every request itself.
			    return super.shouldInterceptRequest(view, url);
			}
		}

		class ChromeClient extends WebChromeClient {
			// Quota was exceeded, so increase max HTML5 storage over the indicated quota
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
					long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Double the storage.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				if (geolocationEnabled) {
					if (ContextCompat.checkSelfPermission(Website_1618880357_ecdb690414.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
						 ContextCompat.checkSelfPermission(Website_1618880357_ecdb690414.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {

						// System permissions are already granted, allow geolocation.
						callback.invoke(origin, true, false);
					} else {
						// Save callback until we can allow geolocation.
						geoCallback = callback;
						// Only one prompt is held; a second prompt before the permission result
						// replaces the first callback.
						geoOrigin = origin;
						// When neither permission needs a rationale, the permissions are requested
						// directly. If the user chose not to be asked again, the system answers at
						// once and onRequestPermissionsResult reports a denial.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1618880357_ecdb690414.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Website_1618880357_ecdb690414.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
							// No explanation needed, we can request the permission.
							ActivityCompat.requestPermissions(Website_1618880357_ecdb690414.this, locationPermissions,
								REQUEST_CODE_LOCATION_PERMISSION);
						} else {
							// Display an explanation before requesting the permission again.
							String content = getString(R.string.location_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// Request the permission again.
											ActivityCompat.requestPermissions(Website_1618880357_ecdb690414.this, locationPermissions,
												REQUEST_CODE_LOCATION_PERMISSION);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// Deny geolocation for current origin.
											geoCallback.invoke(geoOrigin, false, false);
											break;
									}
								}
							};
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Deny geolocation for current origin.
									geoCallback.invoke(geoOrigin, false, false);
								}
							};
							
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1618880357_ecdb690414.this);
							builder.setMessage(content)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create().show();
						}
					}
				} else {
					// Always deny geolocation requests.
					callback.invoke(origin, false, false);
				}
			}
		}

		// Both clients are attached before any loadUrl so that the first navigation already passes
		// through them.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and per-WebView third-party cookies are set only from Lollipop on,
		// where these calls exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}		
		// zoomEnabled controls pinch zoom, the wide viewport and the zoomed-out first view
		// together, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands the download to an app that views its MIME type; if none exists,
				// IntentUtils.openUrl opens the URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					// No app handles the file, open the URL instead
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		String fileName = "";
		Intent intent = getIntent();
		if (intent != null)
			fileName = intent.getStringExtra("com.mivorio.dev94720.app323790" + ".NAVIGATION_PAGE");

		if (fileName != null && !fileName.equals("")) {
			fileName = "file:///android_asset/Website_1618880357_ecdb690414" + fileName;
			webView.loadUrl(fileName);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Website_1618880357_ecdb690414_webview_content));
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a page has started loading, so the spinner is shown at
		// once if one is in progress.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			updateRefreshIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		// A crashed renderer may already have destroyed and cleared the WebView, hence the check.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		// Back walks the WebView history first. After an error page the history is cleared, so
		// canGoBack is false and back leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading lastUrl instead of calling reload re-fetches the real page after an
				// error blanked the view; reload is used only when no URL has been recorded.
				if (lastUrl != null)
					webView.loadUrl(lastUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie sync, and clearing resumed stops connection-error dialogs
		// while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or with no prompt held, go to the superclass unchanged.
		if ((requestCode != REQUEST_CODE_LOCATION_PERMISSION) || (geoCallback == null) || (geoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean granted = false;
		// Geolocation is allowed only if there is at least one result and every result is granted;
		// [GRANTED, DENIED] or an empty array gives false.
		if (grantResults.length > 0) {
			granted = true; 
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		
		geoCallback.invoke(geoOrigin, granted, false);
		// Clearing the fields after answering stops a later result from calling the same callback
		// again.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used when no page extra is present.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// This layout must contain R.id.webView1, which onCreate looks up and casts to a WebView.
		setContentView(R.layout.webview_main);
	}

}
