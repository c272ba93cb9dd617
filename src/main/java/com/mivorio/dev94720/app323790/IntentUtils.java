package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts screens of this app and other apps for links.
 */
public final class IntentUtils
{
    /** The extra a screen reads to load a page from its assets folder. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev94720.app323790.NAVIGATION_PAGE";

    private IntentUtils()
    {
    }

    /** True for http and https URLs. */
    public static boolean isWebUrl(String url)
    {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Opens a URL in the app that handles it; throws ActivityNotFoundException when none does. */
    public static void startIntentForUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a URL in a browser (or the app that handles it); throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url)
    {
        startIntentForUrl(context, url);
    }

    /** Opens a web URL in a browser; false when no app can. */
    public static boolean tryOpenWebUrl(Context context, String url)
    {
        try
        {
            openUrl(context, url);
            return true;
        }
        catch(ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Opens the screen an app link names, mivorio://ScreenName/page.html, handing it the page
     * ("/page.html") to load from its assets folder. False when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri)
    {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        try
        {
            activity.startActivity(intent);
            return true;
        }
        catch(ActivityNotFoundException e)
        {
            return false;
        }
    }

    /** The messaging intent for an sms or smsto link; a ?body= text goes in as the message. */
    public static Intent createIntent(Uri uri, String scheme)
    {
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        if(query < 0)
            return new Intent(Intent.ACTION_SENDTO, uri);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + part.substring(0, query)));
        intent.putExtra("sms_body", Uri.parse("?" + part.substring(query + 1)).getQueryParameter("body"));
        return intent;
    }
}
