package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once any interstitial ad before it is done.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
