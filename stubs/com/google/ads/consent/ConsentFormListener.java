// Stand-in for Google's consent SDK (not served): form loaded (a()), choice made (a(status)),
// form failed (b()).
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() { }

    public void a(ConsentStatus consentStatus) { }

    public void b() { }
}
