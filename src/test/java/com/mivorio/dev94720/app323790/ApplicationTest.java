/*
 * Robolectric tests of the application object's foreground tracking and its consent form. The
 * first test installs a static listener, drives MainActivity out of and back into the foreground,
 * and compares the whole sequence of reported states. The second clicks each button of the consent
 * dialog and checks the personalizedAds flag after each click. The listener is static, so it is
 * cleared in a finally block.
 */
package com.mivorio.dev94720.app323790;

import static com.mivorio.dev94720.app323790.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Foreground tracking and the consent form's answer. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void leavingAndReenteringTellsTheForegroundListener() {
        // Records each notice in order so the full sequence can be compared in one assertion.
        final List<Boolean> changes = new ArrayList<>();
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean inForeground) {
                changes.add(inForeground);
            }
        };
        try {
            // setup() creates, starts and resumes the activity, which gives the first true.
            ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
            // Pausing and stopping the only activity gives false; restarting and resuming gives
            // true again.
            launcher.pause().stop();
            launcher.restart().start().resume();
            assertEquals(List.of(true, false, true), changes);
        } finally {
            // The static listener outlives this test; clearing it keeps later tests from adding to
            // this list.
            MivorioApplication.foregroundListener = null;
        }
    }

    @Test
    public void consentFormStatusSetsPersonalizedAds() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        AlertDialog form = (AlertDialog) app.consentForm.dialog;
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the click's result is applied before the check.
        idle();
        assertTrue(app.personalizedAds);
        // The dialog is read again from consentForm after updateConsent rather than reusing form.
        MivorioApplication.updateConsent(false);
        ((AlertDialog) app.consentForm.dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.personalizedAds);
    }
}
