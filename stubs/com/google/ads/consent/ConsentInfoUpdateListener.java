// Stand-in for Google's consent SDK (not served): told the consent status once an update ends.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void a(ConsentStatus consentStatus);
}
