/*
 * Shows web content in a WebView inside a MivorioActivity screen, loading one of three things: a
 * bundled asset page named by an intent extra, saved state, or a URL from string resources.
 * PageClient decides for each navigation whether the WebView loads the URL itself or hands it to
 * another app. It records the last handled link in lastUrl so that a later about:blank can replay
 * it. ChromeClient connects WebView geolocation prompts to Android runtime permissions, keeping
 * the callback and origin in fields until onRequestPermissionsResult answers. Lifecycle methods
 * forward pause and resume to the WebView and to cookie syncing, and the shared loading flag
 * drives the refresh item's spinner.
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

public class Website_1618881587_2643a2bceb extends MivorioActivity {
    /**
     * Entries 0 and 1 are checked one by one in the geolocation prompt, and the whole array goes
     * to requestPermissions with request code 1.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    /**
     * Stays -1 until onCreate fills it from AppConfig.getMenuIndex.
     */
    int menuIndex = -1;
    /**
     * Static, so every instance shares it; here it only answers isParentReachable.
     */
    private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();
    /**
     * Last non-blank URL whose load started. Refresh reloads it, and showConnectionError uses it
     * to tell a failure of the page itself from a failure of a subresource.
     */
    private String currentUrl;

    MenuItem refreshItem;
    private int pendingId = -1;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while it is
     * true.
     */
    private boolean resumed;
    /**
     * When true, URLs not matched by the fixed schemes go through the custom-scheme branch of
     * handleUrl, and sms or smsto links no longer have a branch of their own.
     */
    private boolean handleCustomSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner if the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Switches built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * A geolocation prompt waiting on the system permission dialog; set together with geoOrigin
     * and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a WebView lifecycle method by reflection, ignoring it when unavailable.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods that take no arguments, so names like
                // onPause resolve to the WebView's own lifecycle calls; any reflection failure
                // leaves the WebView as it was.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    protected final void showRefreshing() {
        if (refreshItem != null) {
            // A ProgressBar as the action view replaces the refresh icon with a spinner until
            // onPageFinished sets the action view back to null.
            refreshItem.setActionView(new android.widget.ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1618881587_2643a2bceb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no menu index was set before creation.
        if (menuIndex == -1) {
            menuIndex = AppConfig.getMenuIndex(this);
        }
        setToolbarTitle(R.string.Website_1618881587_2643a2bceb_activity_title);

        // getInstance in onResume, onPause and onPageFinished relies on this instance having been
        // created here first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The WebView setting is applied only here, while ChromeClient reads geolocationEnabled
        // again each time a prompt arrives.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure subresources; third-party
            // cookies are enabled per WebView, and only from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // Each download is handed to an app that can view this URL and MIME type; if no
                // activity matches, IntentUtils.openUrl gets the bare URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, and the next check treats null
            // the same as an empty string.
            navigationPage = intent.getStringExtra("com.mivorio.dev94720.app323790.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website_1618881587_2643a2bceb" + navigationPage;
            webView.loadUrl(url);
        } else {
            // With no page extra, saved state wins over the default URL, so a recreated activity
            // keeps its page and history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website_1618881587_2643a2bceb_webview_content));
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the WebView callbacks can swap the spinner in and out later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // webView is null once onRenderProcessGone has already destroyed it, so the WebView is
        // destroyed here at most once.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history; the activity only sees it when there is no
        // page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload() brings back the page after
                    // showConnectionError replaced it with about:blank, because reload would only
                    // repeat the blank page.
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

    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused, and onResume starts it again.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code ChromeClient uses for the location permissions.
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = true;
                    // An empty result array counts as denied; otherwise every requested permission
                    // must be granted.
                    if (grantResults.length > 0) {
                        for (int res : grantResults) {
                            if (res != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    // The third argument false means the decision is not remembered, so the
                    // WebView asks again on the next prompt.
                    geoCallback.invoke(geoOrigin, granted, false);
                    // With both fields cleared, a later result with code 1 and no pending prompt
                    // goes to the superclass instead.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                // no pending geolocation request: fall through
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; skipped once the renderer crash handler has set
        // webView to null.
        if (webView != null) webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request raises the limit to twice the page's estimate; for example, an
            // estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The origin is allowed at once only when both permissions are already held.
                if (ContextCompat.checkSelfPermission(Website_1618881587_2643a2bceb.this, permissions[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website_1618881587_2643a2bceb.this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before asking, so onRequestPermissionsResult or the dialog listeners can
                // answer this prompt later.
                geoCallback = callback;
                geoOrigin = origin;

                // When the system says a rationale is due for either permission, a dialog explains
                // the request first. Only OK calls requestPermissions, while Cancel or dismissing
                // the dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1618881587_2643a2bceb.this, permissions[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website_1618881587_2643a2bceb.this, permissions[1])) {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website_1618881587_2643a2bceb.this, permissions, 1);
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

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1618881587_2643a2bceb.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // No rationale is needed, so the system is asked directly, and its answer
                    // arrives in onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Website_1618881587_2643a2bceb.this, permissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    final class PageClient extends WebViewClient {
        /**
         * URL most recently handled, or let through, by handleUrl. The about:blank branch replays
         * it, either loading it in place or handling it again as a link.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, String url) {
            // Errors for other URLs, such as subresources, are ignored; only a failure of
            // currentUrl blanks the view and offers a retry.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // The page is blanked even when the activity is paused or finishing, but the
                // dialog is only built while it is in the foreground.
                if (!resumed || isFinishing()) return;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1618881587_2643a2bceb.this);
                builder.setTitle("No Internet connection").setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (currentUrl != null) {
                            // Retry reloads the page that failed, because onPageStarted never
                            // overwrites currentUrl with about:blank.
                            view.loadUrl(currentUrl);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }

        private boolean launchExternalIntent(Uri uri, String scheme) {
            // Recorded before starting, so a later about:blank can replay this link even when no
            // app was found.
            lastUrl = uri.toString();
            try {
                // Any exception from building or starting the intent gets the same toast, and
                // false reports the failure; handleUrl does not use the result.
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true stops the WebView from loading the URL, and false lets it load in place.
         * The branches are tried in order, so mivorio links and tel win over the custom-scheme
         * mode.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links accepted by UriUtils.isAppLink are opened through IntentUtils and never loaded
            // in the WebView, even when opening fails.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website_1618881587_2643a2bceb.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                launchViewIntent(Intent.ACTION_DIAL, IntentFactory.wrap(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.wrap(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchViewIntent(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchViewIntent(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchViewIntent(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchViewIntent(Intent.ACTION_VIEW, IntentFactory.wrap(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleCustomSchemes) {
                Uri externalUri = null;
                try {
                    if (UriUtils.isInAppUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.unwrap(uri);
                    url = externalUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception ignored) {
                }

                // Reached only when the try threw; externalUri is non-null when the failure came
                // after unwrap. Every path from here returns true, so the WebView never loads the
                // URL.
                if (UriUtils.isInAppUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            } else if (!"file:///android_asset/webkit/".equals(url)) {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Blank page after a failed external link: retry the previous link.
                    boolean lastUrlCustomScheme = false;
                    Uri lastUrlUri = Uri.parse(lastUrl);
                    if (lastUrlUri != null) {
                        String lastUriScheme = lastUrlUri.getScheme();
                        // Only these schemes are replayed through handleUrl; any other lastUrl,
                        // such as an http page, is loaded back into the WebView.
                        lastUrlCustomScheme = "mivorio".equals(lastUriScheme)
                                || "tel".equals(lastUriScheme)
                                || "mailto".equals(lastUriScheme)
                                || "geo".equals(lastUriScheme)
                                || "market".equals(lastUriScheme)
                                || "vnd.youtube".equals(lastUriScheme)
                                || "sms".equals(lastUriScheme)
                                || "smsto".equals(lastUriScheme);
                    }

                    if (lastUrlCustomScheme) {
                        // The link is handled again as an external link rather than loaded as a
                        // page; handling it also records it in lastUrl.
                        handleUrl(view, lastUrlUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary URLs are recorded and left for the WebView to load.
                    lastUrl = url;
                    return false;
                }
            }

            return false;
        }

        private boolean launchViewIntent(String action, Uri uri, int warnLabel) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // A warnLabel of 0 means failures stay silent.
                if (warnLabel != 0) {
                    Toast.makeText(getApplicationContext(), warnLabel, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Clears the spinner set in onPageStarted and flushes cookies after every finished
            // page.
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // History is wiped once the blank page has loaded, so the back key cannot step
                // into it or into the pages before it.
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the page that failed, and Refresh or
            // Retry can return to it.
            if (!url.equals("about:blank")) currentUrl = url;
            loading = true;
            showRefreshing();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older form of the error callback with only the failing URL; both overloads end in
            // showConnectionError.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer is gone, this WebView cannot be used again. Returning true tells
            // the system the crash was handled, so the app keeps running. Methods that check
            // webView for null treat it as gone from here on, and it leaves the layout.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based form of the callback; both overloads share handleUrl.
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is never loaded; it is recorded in lastUrl and the load is
            // blocked.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            lastUrl = url;
            return true;
        }
    }

}
