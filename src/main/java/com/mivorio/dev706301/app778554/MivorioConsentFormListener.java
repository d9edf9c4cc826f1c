/*
 * Consent-form listener that records the consent outcome on the application's personalizedAds
 * flag. A PERSONALIZED status sets it true, any other status sets it false, and b() sets it false.
 * a() shows the application's stored consent form as a full-screen dialog with a transparent
 * background. If the form is not LOADED, if a consent-information check is true, or if the dialog
 * is not showing after show(), it calls the form listener's b() instead.
 */
package com.mivorio.dev706301.app778554;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class MivorioConsentFormListener extends ConsentFormListener {
    final MivorioApplication app;

    MivorioConsentFormListener(MivorioApplication app) {
        this.app = app;
    }

    public final void a() {
        // Reads app.consentForm at call time, so the form must be assigned on the application
        // before this runs.
        ConsentForm consentForm = this.app.consentForm;
        if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
            consentForm.listener.b();
        } else if (ConsentInformation.a(consentForm.context).c()) {
            consentForm.listener.b();
        } else {
            consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
            consentForm.dialog.show();
            // show() may return without the dialog becoming visible; that case takes the same path
            // as an unloaded form.
            if (!consentForm.dialog.isShowing()) {
                consentForm.listener.b();
            }
        }
    }

    public final void a(ConsentStatus consentStatus) {
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            this.app.personalizedAds = true;
        } else {
            this.app.personalizedAds = false;
        }
    }

    public final void b() {
        this.app.personalizedAds = false;
    }
}
