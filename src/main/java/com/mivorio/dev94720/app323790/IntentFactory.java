package com.mivorio.dev94720.app323790;

import android.net.Uri;

/**
 * Prepares link URIs for the apps they are handed to.
 */
public final class IntentFactory
{
    private IntentFactory()
    {
    }

    /**
     * The URI as the receiving app expects it (scheme in lower case, as intent filters match it).
     * The code is the caller's own number, passed on unchanged and not interpreted.
     */
    public static Uri wrap(Uri uri, int code)
    {
        return uri.normalizeScheme();
    }

    /** The URL to open outside the app for a link that does not load in the WebView. */
    public static Uri unwrap(Uri uri)
    {
        return uri.normalizeScheme();
    }
}
