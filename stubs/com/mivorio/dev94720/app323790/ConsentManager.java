// Stand-in for the consent SDK's update of the consent state: with no server to ask, it loads the
// consent form, whose listener sets the app's personalizedAds from the status the form returns.
package com.mivorio.dev94720.app323790;

import android.content.Context;

import com.google.ads.consent.ConsentForm;

final class ConsentManager {
    private ConsentManager() {
    }

    /** Nothing is stored by this stand-in, so there is nothing to clear. */
    static void clear() {
    }

    static void update(Context context) {
        MivorioApplication app = (MivorioApplication) context.getApplicationContext();
        app.consentForm = new ConsentForm(context, new MivorioConsentListener(app));
        app.consentForm.load();
    }
}
