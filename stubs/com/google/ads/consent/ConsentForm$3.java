// Stand-in for Google's consent SDK (not served): the form's on-show listener, which has
// nothing to report here.
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm consentForm) { }

    @Override
    public void onShow(DialogInterface dialogInterface) { }
}
