// Stand-in for Google's consent SDK (not served). It reaches no server: the update task answers
// the stored status, UNKNOWN as on a first run, unless a test's own call sets another.
package com.google.ads.consent;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    /**
     * Held only in memory on the singleton, whereas the SDK keeps the consent status in the app's
     * shared preferences.
     */
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** Sets the answer of the next update; only tests call it. */
    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    /** Is this a test device: no device is registered as one here. */
    public boolean b() {
        return false;
    }

    /** The hashed device id. */
    public String a() {
        return "";
    }

    /** Tagged for users under the age of consent. */
    public boolean c() {
        return false;
    }

    /** Is the request's location in the EEA or unknown: unknown without a server. */
    public boolean e() {
        return true;
    }

    public static class ConsentInfoUpdateTask extends AsyncTask<Void, Void, ConsentStatus> {
        private final ConsentInformation consentInformation;
        private final ConsentInfoUpdateListener listener;

        /**
         * The url and publisher ids are ignored here; the SDK's task sends them in its request to
         * the consent server.
         */
        public ConsentInfoUpdateTask(String url, ConsentInformation consentInformation, List<String> publisherIds, ConsentInfoUpdateListener listener) {
            this.consentInformation = consentInformation;
            this.listener = listener;
        }

        @Override
        protected ConsentStatus doInBackground(Void... voids) {
            return consentInformation.consentStatus;
        }

        @Override
        protected void onPostExecute(ConsentStatus consentStatus) {
            listener.a(consentStatus);
        }
    }
}
