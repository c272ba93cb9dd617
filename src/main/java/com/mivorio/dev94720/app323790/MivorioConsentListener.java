package com.mivorio.dev94720.app323790;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class MivorioConsentListener extends ConsentFormListener {
  final MivorioApplication app;

  MivorioConsentListener(MivorioApplication app) {
    this.app = app;
  }

  // Shows the loaded consent form full-screen.
  @Override
  public void a() {
    ConsentForm form = app.consentForm;
    // When the form is not loaded or this check holds, listener.b() runs and nothing is shown.
    if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(form.context).b()) {
      form.listener.b();
      return;
    }
    // -1 is MATCH_PARENT for both dimensions, and colour 0 gives a transparent background.
    form.dialog.getWindow().setLayout(-1, -1);
    form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    form.dialog.setOnShowListener(new ConsentForm$3(form));
    form.dialog.show();
    // If show() leaves the dialog hidden, listener.b() runs, as when the form is not loaded.
    if (!form.dialog.isShowing())
      form.listener.b();
  }

  @Override
  public void b() {
    app.personalizedAds = false;
  }

  @Override
  public void a(ConsentStatus consentStatus) {
    // Only PERSONALIZED turns the flag on; every other status turns it off.
    if (consentStatus.equals(ConsentStatus.PERSONALIZED))
      app.personalizedAds = true;
    else
      app.personalizedAds = false;
  }
}
