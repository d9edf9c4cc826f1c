// Stand-in for Google's consent SDK (not served): a consent form that loads without a server and
// offers the two choices in a plain dialog.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentForm {
    public enum LoadState { NOT_READY, LOADED }

    public LoadState loadState = LoadState.NOT_READY;
    public final ConsentFormListener listener;
    public final Context context;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Builds the form and tells the listener it is loaded. */
    public void load() {
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                listener.a(which == DialogInterface.BUTTON_POSITIVE ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
            }
        };
        dialog = new AlertDialog.Builder(context)
                .setMessage("Personalized ads?")
                .setPositiveButton("Personalized", choice)
                .setNegativeButton("Non-personalized", choice)
                .create();
        loadState = LoadState.LOADED;
        // The listener is told of the load before load() returns; in the SDK the form loads in a
        // web view and the callback comes later, asynchronously.
        listener.a();
    }
}
