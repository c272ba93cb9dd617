/*
 * Runs each of the four website activities through the same Robolectric checks: first load,
 * refresh progress, asset pages, history restore, the back key, links handed to other apps, load
 * errors, downloads, geolocation and in-app links. The parameterized runner builds one test
 * instance per class returned by screens(). Every test calls open() first, which sets controller
 * and activity. All other helpers read activity and its webView1, so they only work after open().
 * Results are read through Robolectric shadows: the WebView's loaded URLs and history, the
 * activity's started intents, the latest toast and the latest dialog.
 */
package com.mivorio.dev94720.app323790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collection;

/** The four web screens, each run through the same user steps. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteScreensTest {
    /**
     * Extra key whose value is a page path inside the screen's asset folder;
     * navigationPageLoadsFromTheScreensAssets sends it and appLinkOpensTheNamedScreenWithItsPage
     * expects it on the started intent.
     */
    private static final String EXTRA_PAGE = "com.mivorio.dev94720.app323790.NAVIGATION_PAGE";

    /**
     * The name pattern labels each run with its class, so a failure shows which screen broke; each
     * Object[] holds the single constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Website_1605306738_9f05160fd4.class}, {Website_1605307919_7c3ff538ea.class},
                {Website_1618880357_ecdb690414.class}, {Website_1618881587_2643a2bceb.class}});
    }

    /**
     * Fixed for the whole run, while controller and activity are replaced by each open() and, for
     * activity, after recreate().
     */
    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public WebsiteScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    private void open(Intent intent) {
        // setup() drives the activity through create, start and resume, and idling the main looper
        // then runs posted tasks, so the first page load has happened before any assertion.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private WebView webView() {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private ShadowWebView shadowWeb() {
        return shadowOf(webView());
    }

    private WebViewClient client() {
        return shadowWeb().getWebViewClient();
    }

    private String content() {
        // Finds the string resource named after the class, for example
        // Website_1605306738_9f05160fd4_webview_content, which the tests treat as the URL the
        // screen loads first; if no such resource exists, getIdentifier yields 0 and getString
        // throws.
        int id = activity.getResources().getIdentifier(screen.getSimpleName() + "_webview_content", "string", activity.getPackageName());
        return activity.getString(id);
    }

    @SuppressWarnings("deprecation")
    private boolean tap(String url) {
        // True means the screen handled the URL itself; false means the WebView should load it.
        return client().shouldOverrideUrlLoading(webView(), url);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so repeated calls walk through started
        // activities in order and give null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void checkActivities() {
        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which is how tests reach the screens' no-app branches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void loadsItsPageAndRefreshShowsProgressThenReloadsTheLastRealPage() {
        open();
        String page = content();
        assertEquals(page, shadowWeb().getLastLoadedUrl());

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The client callbacks are called by hand because the shadow WebView fires none of them
        // when loading.
        client().onPageStarted(webView(), page, null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client().onPageFinished(webView(), page);
        assertNull(refresh.getActionView());

        // A blank page never replaces the page refresh reloads.
        webView().loadUrl("about:blank");
        client().onPageStarted(webView(), "about:blank", null);
        // The expected reload is still page, not about:blank, so refresh reloads the last real
        // page that was started.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(page, shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void navigationPageLoadsFromTheScreensAssets() {
        open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(EXTRA_PAGE, "/index.html"));
        assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void restartRestoresTheHistory() {
        open();
        shadowWeb().pushEntryToHistory("https://www.example.com/a");
        shadowWeb().pushEntryToHistory("https://www.example.com/b");
        // recreate() saves and restores instance state, so the restored WebView should show entry
        // b with a still behind it.
        controller.recreate();
        activity = controller.get();
        assertEquals("https://www.example.com/b", shadowWeb().getLastLoadedUrl());
        assertTrue(webView().canGoBack());
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() {
        open();
        shadowWeb().pushEntryToHistory("https://www.example.com/a");
        shadowWeb().pushEntryToHistory("https://www.example.com/b");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, the first back press is consumed and goes back in the WebView
        // instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWeb().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The go-back count staying at 1 shows this second press did not go back again but
        // finished the activity.
        assertEquals(1, shadowWeb().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        open();
        shadowWeb().pushEntryToHistory("https://www.example.com/a");
        shadowWeb().pushEntryToHistory("https://www.example.com/b");
        // After the renderer is reported gone, back finishes the screen even though two history
        // entries were pushed.
        assertTrue(client().onRenderProcessGone(webView(), null));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceLinksOpenTheirApps() {
        open();
        // A tel link becomes ACTION_DIAL with the number as the scheme-specific part.
        assertTrue(tap("tel:+15550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // Each of these schemes is passed unchanged as the data of an ACTION_VIEW intent.
        for (String url : new String[]{"mailto:podcast@example.com", "geo:0,0?q=Studio", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(tap(url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // The body query parameter moves into the sms_body extra and is stripped from the data
        // URI.
        assertTrue(tap("sms:+15550100?body=Hello"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+15550100", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void linkNoAppCanOpenShowsItsToastAndStays() {
        open();
        checkActivities();
        // With no app resolvable, mailto shows its own email toast, while smsto below shows the
        // generic no-app toast; neither finishes the screen.
        assertTrue(tap("mailto:podcast@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(tap("smsto:+15550100"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedMainPageIsBlankedAndRetryLoadsItAgain() {
        open();
        String page = content();
        client().onPageStarted(webView(), page, null);

        // A failing image of the page is ignored.
        Dialog before = ShadowDialog.getLatestDialog();
        // The failing URL differs from the page that started, so the latest dialog must be the
        // same object as before.
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.example.com/logo.png");
        assertEquals(before, ShadowDialog.getLatestDialog());

        // An error on the started page loads about:blank in its place and shows a retry dialog;
        // the positive button loads page again.
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "", page);
        assertEquals("about:blank", shadowWeb().getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowWeb().getLastLoadedUrl());

        // A second failure shows a new dialog, and the negative button only dismisses it.
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "", page);
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.isShowing());
    }

    @Test
    public void downloadOpensAViewerForItsTypeElseTheUrl() {
        open();
        String file = "https://www.example.com/notes.pdf";
        // The arguments are URL, user agent, content disposition, MIME type and length; the first
        // intent carries both the type and the URL.
        shadowWeb().getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
        Intent viewer = nextStarted();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(file, viewer.getDataString());

        // No viewer for the type: the URL alone goes to the app that opens it.
        checkActivities();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // This filter matches ACTION_VIEW on https without a MIME type, so only the untyped
        // fallback intent can resolve to it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowWeb().getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
        Intent outside = nextStarted();
        assertNull(outside.getType());
        assertEquals(file, outside.getDataString());
    }

    @Test
    public void geolocationIsRefused() {
        open();
        // An array lets the anonymous callback record values: origin in slot 0, the allow flag in
        // slot 1.
        final Object[] answer = new Object[2];
        shadowWeb().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = origin;
                answer[1] = allow;
            }
        });
        assertEquals("https://www.example.com", answer[0]);
        assertEquals(false, answer[1]);
    }

    @Test
    public void appLinkOpensTheNamedScreenWithItsPage() {
        open();
        // The host names a screen class by simple name and the path becomes its page extra.
        assertTrue(tap("mivorio://Website_1618881587_2643a2bceb/index.html"));
        Intent started = nextStarted();
        assertEquals(Website_1618881587_2643a2bceb.class.getName(), started.getComponent().getClassName());
        assertEquals("/index.html", started.getStringExtra(EXTRA_PAGE));
    }

    @Test
    public void appLinkToAMissingScreenShowsTheFailedToast() {
        open();
        checkActivities();
        // An unknown screen name shows failed_to_open_url formatted with the whole URL.
        assertTrue(tap("mivorio://NoSuchScreen/index.html"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/index.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankAfterAHandedOffLinkOpensItAgain() {
        open();
        // After a link is handed to another app, about:blank starts the same intent again and
        // leaves the WebView on the URL it showed.
        assertTrue(tap("geo:0,0?q=Studio"));
        nextStarted();
        String shown = shadowWeb().getLastLoadedUrl();
        assertTrue(tap("about:blank"));
        assertEquals("geo:0,0?q=Studio", nextStarted().getDataString());
        assertEquals(shown, shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void aboutBlankAfterAPageLoadsThatPageAgain() {
        open();
        // A web link returns false so the WebView loads it, and about:blank afterwards reloads
        // that link.
        assertFalse(tap("https://www.example.com/episodes"));
        assertTrue(tap("about:blank"));
        assertEquals("https://www.example.com/episodes", shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void emptyUrlIsCancelled() {
        open();
        String shown = shadowWeb().getLastLoadedUrl();
        // An empty URL is consumed but neither loads anything nor starts an activity.
        assertTrue(tap(""));
        assertEquals(shown, shadowWeb().getLastLoadedUrl());
        assertNull(nextStarted());
    }
}
