// Stand-in for the consent SDK's ConsentInformation: it asks no server.
// b() tells whether the user is known to be outside the area that needs consent; nothing here knows that.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public boolean b() {
        return false;
    }
}
