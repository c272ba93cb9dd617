package com.mivorio.dev94720.app323790;

import android.app.Activity;

/**
 * Ties the screens to the ad services.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** Shows an interstitial when the ad service has one, then starts the next screen. */
    public static void startAfterInterstitial(Activity activity, ActivityStarter starter) {
        AdManager.showInterstitial(activity, starter);
    }

    /** Banner and content ads are not refreshed by this build's ad service. */
    public static void resumeAds() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
