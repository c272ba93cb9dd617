// Stand-in for the consent SDK's ConsentForm: a plain dialog whose two buttons close it with
// PERSONALIZED or NON_PERSONALIZED, handed to the listener. It loads nothing from a server.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentForm implements DialogInterface.OnClickListener {
    public enum LoadState {
        NOT_READY,
        LOADED
    }

    public final Context context;
    public final ConsentFormListener listener;
    public final Dialog dialog;
    public LoadState loadState = LoadState.NOT_READY;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
        this.dialog = new AlertDialog.Builder(context)
                .setMessage("Personalized ads?")
                .setPositiveButton("Yes", this)
                .setNegativeButton("No", this)
                .create();
    }

    public void load() {
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        listener.onConsentFormClosed(which == DialogInterface.BUTTON_POSITIVE
                ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
    }
}
