// Stand-in for the consent SDK's ConsentFormListener, under the names the app calls:
// a() the form is loaded, b() the form failed, c() the form is shown, a(status) the form is closed.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void a(ConsentStatus consentStatus) {
    }
}
