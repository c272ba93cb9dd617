// Stand-in for the consent SDK's ConsentInformation: it asks no server.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    /** Nothing here tags the user as under the age of consent. */
    public boolean isTaggedForUnderAgeOfConsent() {
        return false;
    }
}
