/*
 * Shows a web page inside an activity with a toolbar, and routes the page's links either into the
 * WebView or out to other apps. onCreate configures the WebView and picks the first page: a
 * navigation-page extra, then saved state, then a default string resource. PageClient sends each
 * navigation through handleUrl, which chooses a branch by scheme and records lastUrl so that a
 * later about:blank navigation can replay it. PageClient also tracks currentUrl and the loading
 * flag for the refresh spinner and the error dialog. ChromeClient answers geolocation prompts, and
 * onRequestPermissionsResult finishes them through the shared locationCallback and locationOrigin
 * fields.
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

public class Website_1605306738_9f05160fd4 extends MivorioActivity
{
    /**
     * One static helper shared by all instances; here it only answers isParentReachable.
     */
    private static MivorioActivity.MivorioActivityHelper compatHelper = new MivorioActivity.MivorioActivityHelper();

    /**
     * Requests permissions
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Found in onCreate and set to null again by onRenderProcessGone, so every later use must
     * check for null.
     */
    WebView webView;
    /**
     * Set only once the options menu is inflated, so it can still be null when page callbacks
     * fire; startRefreshAnimation and onPageFinished check for that.
     */
    MenuItem refreshItem;
    /**
     * -1 means the index has not been resolved yet.
     */
    int menuIndex = -1;
    private int pendingId = -1;
    /**
     * When true, sms and smsto links skip their own branch, and any scheme not matched earlier in
     * handleUrl goes to the IntentFactory.unwrap path instead of loading in the WebView.
     */
    private boolean handleSchemes = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so that a menu
     * built mid-load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the handling of the prompt in
     * ChromeClient; while false, every prompt is rejected.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The last URL a page started loading, with about:blank skipped; refresh reloads it and
     * showErrorDialog compares failing URLs against it.
     */
    private String currentUrl;

    /**
     * True between onResume and onPause; the error dialog is only shown while this is true.
     */
    private boolean resumed;
    /**
     * Holds a geolocation prompt that is waiting on a runtime permission request, together with
     * locationOrigin; onRequestPermissionsResult answers it and clears both.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Calls a method on the WebView object
     */
    private void callWebViewMethod(String methodName)
    {
        // The WebView may already be gone after a renderer crash.
        if(webView != null)
        {
            try
            {
                // Looks up a public no-argument WebView method by name and calls it; if the method
                // is missing or the call fails, the exception is swallowed and nothing happens.
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException ignored){}
            catch (IllegalAccessException ignored) {}
            catch (InvocationTargetException ignored) {}
        }
    }

    /**
     * Shows animated refresh icon
     */
    protected final void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            // Swaps the menu icon for an indeterminate progress bar; onPageFinished restores the
            // icon by setting the action view to null.
            refreshItem.setActionView(new android.widget.ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website_1605306738_9f05160fd4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return compatHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resolved only while menuIndex still holds its -1 sentinel, so a value set earlier is kept.
        if(menuIndex == -1)
            menuIndex = AppConfig.getMenuIndex(this);

        setToolbarTitle(R.string.Website_1605306738_9f05160fd4_activity_title);
        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished depends on this
        // instance having been created first.
        CookieSyncManager.createInstance(this);

        // This method never sets a layout itself, so the lookup relies on the layout holding
        // webView1 being in place once super.onCreate returns.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Only turned on when the flag is set; ChromeClient still checks the flag again on each
        // prompt.
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and per-WebView third-party cookies are API 21 settings, so they are
        // applied only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // All of these follow zoomEnabled except the on-screen zoom buttons, which stay hidden, so
        // pinch zoom works without visible controls.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //Create download listener to handle downloads and open the proper application if available
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                // Offers the download's URL and MIME type to any app that handles ACTION_VIEW; if
                // none exists, IntentUtils.openUrl gets the bare URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try
                {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent i = getIntent();
        if (i != null)
            navigationPage = i.getStringExtra("com.mivorio.dev94720.app323790.NAVIGATION_PAGE");

        // A non-empty navigation extra wins over saved state, and saved state wins over the
        // default page.
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String url = "file:///android_asset/" + "Website_1605306738_9f05160fd4" + navigationPage;
            webView.loadUrl(url);
        }
        else if(savedInstanceState != null)
        {
            // Restores the history that onSaveInstanceState stored with saveState.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website_1605306738_9f05160fd4_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a menu built after a load has already started, when onPageStarted's animation
        // call found refreshItem still null.
        if(loading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed before super.onDestroy; the null check covers a WebView already
        // destroyed by onRenderProcessGone.
        if(webView != null)
            webView.destroy();
        super.onDestroy();
    }

    // Allows browser navigation
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back moves through the WebView's history first; with no history, or no WebView, the key
        // falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack())
        {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Loads currentUrl rather than calling reload, because after an error the WebView shows
        // about:blank and reload would only reload that blank page.
        if(menuItem.getItemId() == R.id.refresh)
        {
            if(webView != null)
            {
                if(currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing until onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 matches the requestPermissions calls in ChromeClient; a result only
        // counts as a geolocation answer while a callback is pending.
        if(requestCode == 1 && locationCallback != null && locationOrigin != null)
        {
            boolean allowed = true;
            // Every result must be granted, e.g. {GRANTED, DENIED} gives false; an empty array, as
            // from an interrupted request, is also a denial.
            if(grantResults.length > 0)
            {
                for(int grantResult : grantResults)
                {
                    if(grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            else
            {
                allowed = false;
            }

            // The last argument false keeps the decision from being retained, so the page may
            // prompt again later; both fields are cleared so one callback is answered only once
            // here.
            locationCallback.invoke(locationOrigin, allowed, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause in reverse order: resume the WebView, restart cookie syncing, then mark
        // the activity resumed.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstance)
    {
        super.onSaveInstanceState(saveInstance);
        // Pairs with restoreState in onCreate so that history survives recreation.
        if(webView != null)
            webView.saveState(saveInstance);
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
    protected void setContentView()
    {
        // The layout must contain webView1, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handle web views chrome functions such as
     * database quota and geolocation permission prompts
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the page's estimate, e.g. an estimatedSize of 5 MB gives a 10 MB
            // quota, without checking the current or total usage.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled)
            {
                // With both permissions already granted, the origin is allowed at once and no
                // callback is stored.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Website_1605306738_9f05160fd4.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website_1605306738_9f05160fd4.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored so that the dialog buttons or onRequestPermissionsResult can answer
                    // the page once the user decides.
                    locationCallback = callback;
                    locationOrigin = origin;

                    // A rationale is shown first if the system reports that either permission
                    // deserves one, typically after an earlier denial.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Website_1605306738_9f05160fd4.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website_1605306738_9f05160fd4.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK starts the system request with code 1, whose result comes
                                // back through onRequestPermissionsResult; Cancel denies the
                                // origin straight away.
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Website_1605306738_9f05160fd4.this, locationPermissions, 1);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                    }
                                };
                            }
                        };

                        // Dismissing the dialog without a button, e.g. with back, also counts as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1605306738_9f05160fd4.this);
                        android.support.v7.app.AlertDialog dialog = builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
                        dialog.show();
                    }
                    else
                    {
                        // With no rationale needed, the system permission request starts directly.
                        ActivityCompat.requestPermissions(Website_1605306738_9f05160fd4.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // Reject geolocation
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Handle page load and links in web page
     */
    final class PageClient extends WebViewClient
    {
        /**
         * The last URL handled or let through; the about:blank branch of handleUrl replays it, and
         * an empty value means nothing has been recorded yet.
         */
        String lastUrl = "";

        /**
         * Shows the no connection dialog
         */
        private void showErrorDialog(final WebView view, String failingUrl)
        {
            // Only a failure of the main page counts, e.g. a failing image URL that differs from
            // currentUrl is ignored.
            if(currentUrl != null && currentUrl.equals(failingUrl))
            {
                // Replaces the browser's error page. onPageStarted does not record about:blank, so
                // currentUrl keeps the failed URL for Retry, and onPageFinished clears history so
                // that back does not land on the blank page.
                view.loadUrl("about:blank");

                // A dialog needs a live window, so none is shown while the activity is paused or
                // finishing.
                if(resumed && !isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1605306738_9f05160fd4.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * @param uri the Uri to open
         * @param scheme the scheme of the Uri
         * @return true if the intent started, false otherwise
         */
        private boolean launchIntent(Uri uri, String scheme)
        {
            // Recorded before the attempt, so lastUrl changes even when no app is found.
            lastUrl = uri.toString();

            try
            {
                // Any exception from building or starting the intent counts as "no app", which
                // leads to the toast and a false result.
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e)
            {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Handle the link requests, supports tel, sms, mailto, geo, market and vnd.youtube schemes
         *
         * @param view the web view that will start loading the URL.
         * @param uri the Uri to be loaded.
         * @return true to cancel the loading of the URL.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            // Branch order matters: app links first, then the fixed schemes, then the
            // handleSchemes catch-all, then two special URLs; anything left loads in the WebView.
            // A true result cancels the WebView load.
            String scheme = uri.getScheme();
            String url = uri.toString();

            if(UriUtils.isAppLink(uri))
            {
                if(!IntentUtils.openAppLink(Website_1605306738_9f05160fd4.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }
            else if("tel".equals(scheme))
            {
                // Dial URI from the tel link
                Uri phoneUri = UriUtils.normalize(uri);
                // The normalized number is passed through IntentFactory.wrap with the same
                // argument that sms and market links use, then offered to the dialer.
                Uri telUri = IntentFactory.wrap(phoneUri, 5432);

                startIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            else if(!handleSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Uses launchIntent rather than startIntent, so IntentUtils builds the intent from
                // the scheme and any failure shows the generic toast.
                Uri smsUri = IntentFactory.wrap(uri, 5432);

                launchIntent(smsUri, scheme);
                return true;
            }
            else if("mailto".equals(scheme))
            {
                // Mail links use the same wrap argument as geo links and show a mail-specific
                // toast when no client can open them.
                Uri mailtoUri = IntentFactory.wrap(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme))
            {
                Uri mapUri = IntentFactory.wrap(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme))
            {
                Uri marketUri = IntentFactory.wrap(uri, 5432);
                startIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme))
            {
                // YouTube links get their own wrap argument and fall back to the generic "no app
                // found" toast.
                Uri youtubeUri = IntentFactory.wrap(uri, 5383);
                startIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if(handleSchemes)
            {
                Uri handledSchemeUri = null;
                String handledUrl = null;

                try
                {
                    // URIs that UriUtils counts as in-app stay in the WebView; everything else is
                    // unwrapped and handed to IntentUtils.openUrl.
                    if(UriUtils.isInAppUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    handledSchemeUri = IntentFactory.unwrap(uri);
                    handledUrl = handledSchemeUri.toString();

                    try
                    {
                        IntentUtils.openUrl(view.getContext(), handledUrl);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = handledUrl;
                    return true;
                }
                catch (Exception e2)
                {
                    // On failure the toast describes the in-app URI, the unwrapped URI if
                    // unwrapping got that far, or else the original URI; the load is cancelled in
                    // the last two cases, and in the first case as well.
                    if(UriUtils.isInAppUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.describe(uri))), Toast.LENGTH_SHORT).show();
                    else if(handledSchemeUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(handledSchemeUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = handledUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();

                    lastUrl = url;
                    return true;
                }
            }
            else if("file:///android_asset/webkit/".equals(url))
            {
                // This asset URL loads in the WebView without updating lastUrl.
                return false;
            }
            else if("about:blank".equalsIgnoreCase(url))
            {
                // An about:blank navigation replays lastUrl: if its scheme is one handled
                // externally, handleUrl runs again, so "tel:123" reopens the dialer; otherwise
                // lastUrl loads in the WebView.
                Uri lastUri = Uri.parse(lastUrl);

                if(lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    boolean trapLast = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

                    if(trapLast)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(lastUrl);
                }

                return true;
            }

            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }

        /**
         * Try to open a URI with the given action
         *
         * @param action android Intent action
         * @param uri the Uri to handle
         * @param errorId String resource to show if there is an error. 0 to disable failure display
         * @return true if the intent succesfully started, false otherwise
         */
        private boolean startIntent(String action, Uri uri, int errorId)
        {
            // Recorded before the attempt, just as in launchIntent.
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                // An errorId of 0 fails silently; any exception, not only a missing activity,
                // leads here.
                if(errorId != 0)
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Ends the loading state, removes the spinner and writes cookies to storage; clearing
            // history on about:blank keeps the error placeholder out of back navigation.
            loading = false;

            if(refreshItem != null)
                refreshItem.setActionView(null);

            CookieSyncManager.getInstance().sync();

            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that the failed URL stays available for Retry and refresh.
            if(!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // The older callback passes the failing URL directly; showErrorDialog ignores it
            // unless it matches currentUrl.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // The API 24 form reports sub-resource errors too; comparing with currentUrl in
            // showErrorDialog filters them out.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Returning true tells the system the app has dealt with the renderer crash, so the
            // process is not killed. The dead WebView is taken out of the layout, destroyed and
            // cleared, which is why other methods check webView for null before using it.
            if(webView != null)
            {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The API 24 form already carries a parsed Uri, so it goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is cancelled and loads nothing, and lastUrl takes that value.
            if(url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}
