package com.mivorio.dev94720.app323790;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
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
  public void onConsentFormLoaded() {
    final ConsentForm form = app.consentForm;
    // When the form is not loaded or the user is tagged as under the age of consent,
    // onConsentFormError runs and nothing is shown.
    if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
      form.listener.onConsentFormError();
      return;
    }
    form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    form.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        form.listener.onConsentFormOpened();
      }
    });
    form.dialog.show();
    // If show() leaves the dialog hidden, onConsentFormError runs, as when the form is not loaded.
    if (!form.dialog.isShowing())
      form.listener.onConsentFormError();
  }

  @Override
  public void onConsentFormError() {
    app.personalizedAds = false;
  }

  @Override
  public void onConsentFormClosed(ConsentStatus consentStatus) {
    // Only PERSONALIZED turns the flag on; every other status turns it off.
    if (consentStatus.equals(ConsentStatus.PERSONALIZED))
      app.personalizedAds = true;
    else
      app.personalizedAds = false;
  }
}
