/*
 * Shows web content in a WebView and decides which links stay inside it. onCreate configures the
 * view and loads one of three things: a bundled asset page named by the intent extra, the saved
 * WebView state, or the start URL from resources. WebClient tracks currentUrl and lastUrl, sends
 * non-web schemes to other apps through intents, and replaces a failed main page with about:blank
 * plus a retry dialog. ChromeClient grants database quota and handles geolocation prompts, parking
 * the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it
 * under request code 1. The pause and resume hooks forward to the WebView and start or stop cookie
 * syncing.
 */
package com.mivorio.dev94720.app323790;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website_1605307919_7c3ff538ea extends MivorioActivity
{
	/**
	 * Starts at -1, meaning the index has not been looked up yet; onCreate fills it from
	 * AppConfig.
	 */
	int menuIndex = -1;
	private int pendingId = -1;

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL that began loading; refresh and Retry reload it, and
	 * showNoConnectionDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * When true, sms links skip launchExternalIntent and, like other non-in-app links, are opened
	 * outside the WebView by the externalLinks branch of handleUrl.
	 */
	private boolean externalLinks = false;
	/**
	 * Set while a page loads, so a menu created mid-load can still show the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off and ChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all the zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the no-connection dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;

	/**
	 * Both location permissions are requested together under request code 1.
	 */
	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Together with geoOrigin, holds a pending WebView geolocation prompt while the permission
	 * request is open.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Static, so one helper is shared by all instances; used by isParentReachable.
	 */
	private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();

	@Override
	public void onCreate(Bundle save)
	{
		super.onCreate(save);

		// The menu index is looked up only once per instance.
		if(menuIndex == -1)
		{
			menuIndex = AppConfig.getMenuIndex(this);
		}

		setToolbarTitle(R.string.Website_1605307919_7c3ff538ea_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is switched on in the settings only when ChromeClient will also honour
		// prompts.
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Path built from the package name, e.g. "com.example.app" gives
		// "/data/data/com.example.app/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed content mode and third-party cookies exist only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView does not fetch downloads itself: they go to another app via ACTION_VIEW with
		// the URL and MIME type, and if no app handles that type, IntentUtils.openUrl gets the
		// bare URL.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch(ActivityNotFoundException anfe)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Precedence: the page extra wins, then the saved state from a recreated activity, then
		// the configured start URL.
		String page = "";
		Intent intent = getIntent();
		if(intent != null)
		{
			page = intent.getStringExtra("com.mivorio.dev94720.app323790.NAVIGATION_PAGE");
		}
		if(page == null || page.equals(""))
		{
			if(save != null)
			{
				webView.restoreState(save);
			}
			else
			{
				webView.loadUrl(getString(R.string.Website_1605307919_7c3ff538ea_webview_content));
			}
		}
		else
		{
			page = "file:///android_asset/Website_1605307919_7c3ff538ea" + page;
			webView.loadUrl(page);
		}
	}

	// Calls a no-argument WebView method by name, if it exists.
	private void invokeWebViewMethod(String name)
	{
		if(webView != null)
		{
			try
			{
				// Looked up by reflection, so a WebView lacking the method simply does nothing;
				// all three failures are swallowed.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			}
			catch(NoSuchMethodException e)
			{
				// No such method.
			}
			catch(IllegalAccessException e)
			{
				// Illegal Access.
			}
			catch(InvocationTargetException e)
			{
				// Invocation Target Exception.
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 1 matches the requests made by ChromeClient; any other result goes to the
		// superclass.
		if((requestCode == 1) && (geoCallback != null) && (geoOrigin != null))
		{
			boolean permissionGranted = false;
			// An empty result array counts as denied. Otherwise every entry must be granted, e.g.
			// fine granted and coarse denied gives false.
			if(grantResults.length > 0)
			{
				permissionGranted = true;
				for(int r : grantResults)
				{
					if(r != PackageManager.PERMISSION_GRANTED)
					{
						permissionGranted = false;
					}
				}
			}
			// The last argument false means the WebView does not remember the decision for this
			// origin; clearing the fields stops a later result from reusing the callback.
			geoCallback.invoke(geoOrigin, permissionGranted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected final void startRefreshAnimation()
	{
		// Before the menu exists this does nothing; onCreateOptionsMenu catches up using
		// pageLoading.
		if(refreshItem != null)
		{
			refreshItem.setActionView(new android.widget.ProgressBar(this));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reached by name through invokeWebViewMethod, as is onPause below.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// webView is null after onRenderProcessGone has already destroyed it.
		if(webView != null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website_1605307919_7c3ff538ea_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so WebClient can swap its action view between the spinner and the icon.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading)
		{
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.refresh:
				if(webView != null)
				{
					// After an error the WebView shows about:blank, so reload() would only reload
					// the blank page; currentUrl still holds the real one.
					if(currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first, and the activity handles it only when there is
		// nothing to go back to.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
		if(webView != null)
		{
			// Written into the bundle that onCreate later passes to restoreState when no page
			// extra is given.
			webView.saveState(outstate);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each request is granted twice the estimated size, e.g. an estimate of 5 MB gets 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if(geolocationEnabled)
			{
				// Both permissions already held means an immediate grant. Otherwise the callback
				// is stored and the permission is requested.
				if((android.support.v4.content.ContextCompat.checkSelfPermission(Website_1605307919_7c3ff538ea.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1605307919_7c3ff538ea.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;
					// When no rationale is needed for either permission, the system request runs
					// directly. Otherwise the location_permission_request message comes first: OK
					// requests, while Cancel or dismissing the dialog denies.
					if((!ActivityCompat.shouldShowRequestPermissionRationale(Website_1605307919_7c3ff538ea.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website_1605307919_7c3ff538ea.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						ActivityCompat.requestPermissions(Website_1605307919_7c3ff538ea.this, locationPermissions, 1);
					}
					else
					{
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int select)
							{
								switch(select)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website_1605307919_7c3ff538ea.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1605307919_7c3ff538ea.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						});
						builder.create().show();
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	final class WebClient extends WebViewClient
	{
		/**
		 * Most recent URL handled, loaded or launched; after the WebView lands on about:blank,
		 * handleUrl replays it.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon)
		{
			// about:blank is the error placeholder, so it must not overwrite currentUrl, or Retry
			// and refresh would lose the failed page.
			if(!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		private void showNoConnectionDialog(final WebView view, String failingUrl)
		{
			// Only failures of the main page react; a failing subresource has another URL and is
			// ignored. The dialog is skipped when the activity is paused or finishing.
			if((currentUrl != null) && currentUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");
				if(resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1605307919_7c3ff538ea.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(currentUrl != null)
							{
								// currentUrl still holds the failed URL because onPageStarted
								// skipped about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if(refreshItem != null)
			{
				refreshItem.setActionView(null);
			}
			// Cookies are flushed to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank"))
			{
				// Wipes the whole back list once the placeholder loads, so onKeyDown cannot step
				// back into the blank page or anything before it.
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{

		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The WebView rendering process crashed!
			if(webView != null)
			{
				// Take the WebView whose renderer is gone out of the layout and destroy it.
				((ViewGroup) webView.getParent()).removeView(webView);
				// Nulling the field makes every null check elsewhere skip the dead view; returning
				// true tells the system the crash was handled, so the app process keeps running.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// API 24 and later use this overload; older devices use the String one below, and both
			// end in handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed without loading and recorded as lastUrl.
			if(url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}

		private boolean handleUrl(final WebView view, Uri uri)
		{
			// Returns true when the URL was consumed (launched elsewhere or reported in a toast)
			// and false to let the WebView load it. Order matters: app links first, then specific
			// schemes, then external-links mode, then the in-app special cases.
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if(UriUtils.isAppLink(uri))
			{
				if(!IntentUtils.openAppLink(Website_1605307919_7c3ff538ea.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme))
			{
				// The number is normalized and wrapped before dialing; ACTION_DIAL opens the
				// dialer without placing the call.
				Uri telUri = IntentFactory.wrap(UriUtils.normalize(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			}
			else if(!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri smsUri = IntentFactory.wrap(uri, 5432);
				launchExternalIntent(smsUri, scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				Uri mailtoUri = IntentFactory.wrap(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme))
			{
				Uri mapUri = IntentFactory.wrap(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme))
			{
				Uri marketUri = IntentFactory.wrap(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				Uri youtubeUri = IntentFactory.wrap(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if(externalLinks)
			{
				Uri externalUri = uri;
				// In-app URIs load in the WebView; anything else is unwrapped and opened outside.
				// If unwrapping or opening throws, control falls to the toasts below.
				try
				{
					if(UriUtils.isInAppUri(uri))
					{
						lastUrl = url;
						return false;
					}
					else
					{
						externalUri = IntentFactory.unwrap(uri);
						try
						{
							String externalUrl = externalUri.toString();
							try
							{
								IntentUtils.openUrl(view.getContext(), externalUrl);
							}
							catch(ActivityNotFoundException anfe)
							{
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = externalUrl;
							return true;
						}
						catch(Exception e)
						{
							// Retry with original request.
						}
					}
				}
				catch(Exception e)
				{
					// Retry with original request.
				}
				// Every fallback still returns true, so the WebView never loads a link that failed
				// to open externally.
				if(UriUtils.isInAppUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
				}
				else if(externalUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUri.toString();
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}
			else if("file:///android_asset/webkit/".equals(url))
			{
				// Returning false lets the WebView load this asset URL itself.
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url))
			{
				// If lastUrl has one of the listed non-web schemes, handleUrl runs on it again to
				// relaunch the intent; otherwise lastUrl reloads in the WebView, e.g. "tel:123"
				// reopens the dialer.
				uri = Uri.parse(lastUrl);
				boolean mivorioScheme = false;
				if(uri != null)
				{
					String lastScheme = uri.getScheme();
					if(("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))
							|| ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)))
					{
						mivorioScheme = true;
					}
				}
				if(mivorioScheme)
				{
					handleUrl(view, uri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary links are recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}

		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			// lastUrl is set before launching, so it holds the URI even when the launch fails; any
			// exception only shows a toast and returns false.
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				// A fallbackMessage of 0 suppresses the toast.
				if(fallbackMessage != 0)
				{
					Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// Both error overloads pass the failing URL string to the same dialog logic.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showNoConnectionDialog(view, failingUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
	}
}
