package com.mivorio.dev94720.app323790;

import android.net.Uri;

/**
 * Tells link kinds apart and gives their display text.
 */
public final class UriUtils
{
    /** Longest text shown for a link in a toast. */
    private static final int MAX_DISPLAY_LENGTH = 50;

    private UriUtils()
    {
    }

    /** A link to a screen of this app: mivorio://ScreenName/page.html */
    public static boolean isAppLink(Uri uri)
    {
        return "mivorio".equals(uri.getScheme());
    }

    /** Links that load inside the WebView: web pages and local files. */
    public static boolean isInAppUri(Uri uri)
    {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /** The text naming a link in a toast. */
    public static String describe(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    /** Cuts a long text down for a toast. */
    public static String formatForDisplay(String text)
    {
        if(text.length() <= MAX_DISPLAY_LENGTH)
            return text;
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The dial URI for a tel link: tel://123 and tel:123 both give tel:123. */
    public static Uri normalize(Uri uri)
    {
        String number = uri.getSchemeSpecificPart();
        if(number.startsWith("//"))
            number = number.substring(2);
        return Uri.fromParts("tel", number, null);
    }
}
