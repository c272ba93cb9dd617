/*
 * Reports whether the device's active network is connected or connecting, using the application
 * context.
 */
package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    /** A network is connected or connecting. */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /** A network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        // Until the application context is available, both checks return false.
        Context context = MivorioApplication.getAppContext();
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the result is null and both checks
        // are false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
