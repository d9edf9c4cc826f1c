// Stand-in for Google's consent SDK (not served): the consent states the app reads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
