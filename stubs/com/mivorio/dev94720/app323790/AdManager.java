// Stand-in for the ad SDK's manager: it has no ads, so an interstitial never shows and the
// screen after it starts at once.
package com.mivorio.dev94720.app323790;

import android.app.Activity;

final class AdManager {
    private AdManager() {
    }

    static void init() {
    }

    static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }
}
