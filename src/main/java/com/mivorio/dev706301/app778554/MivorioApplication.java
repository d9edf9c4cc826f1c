/*
 * Sets up process-wide state when the application starts. attachBaseContext installs MultiDex.
 * onCreate starts a consent-info request whose callback sets personalizedAds, and registers
 * lifecycle callbacks that count started activities to report foreground/background changes to the
 * static visibilityListener. It then stores the static resources and context, initializes
 * AppInitializer and AdManager, and configures the rate prompt. getAppContext and applyVisibility
 * depend on the statics, which stay null until onCreate has run.
 */
package com.mivorio.dev706301.app778554;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;

public class MivorioApplication extends AirBopApplication {
    static public interface AppVisibilityListener {
        public void onVisibilityChanged(boolean appIsVisible);
    }
    private static Resources appResources;
    private static Context appContext;

    /**
     * Starts false. It is written by the consent callback below and by MivorioConsentFormListener.
     */
    boolean personalizedAds;

    ConsentForm consentForm;

    /**
     * Called only when the started-activity count moves between 0 and 1, not on every activity
     * start or stop.
     */
    public static AppVisibilityListener visibilityListener;

    public static Context getAppContext() {
        return appContext;
    }

    private final String configUrl = "https://config.example/app/gistfile1.txt";
    public int startedActivityCount = 0;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed this early so that classes in secondary dex files can be
        // loaded during onCreate.
        android.support.multidex.MultiDex.install(this);
    } // attachBaseContext


    public void onCreate() {
        super.onCreate();

        // Any exception in the consent setup, such as a missing metadata entry or an app id with
        // too few parts, is caught. The request is then skipped, and the rest of onCreate still
        // runs.
        try {
            if (!configUrl.equals("null")) {
                ConsentInformation consentInformation = ConsentInformation.a(this);
                // Takes the text before the first '~' of the ads application id meta-data, splits
                // it on '-', and prefixes the fourth piece with "pub-". From a-b-c-d~e it yields
                // pub-d.
                String[] publisherIds = {"pub-" + getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.ads.APPLICATION_ID").split("~", 0)[0].split("-", 0)[3]};
                ConsentInfoUpdateListener consentUpdateListener = new ConsentInfoUpdateListener() {

                    public final void a(ConsentStatus consentStatus) {
                        // When this check is false, ads are marked personalized whatever the
                        // status is. With UNKNOWN, personalizedAds keeps its value, and only the
                        // flag on MivorioActivity is set.
                        if (ConsentInformation.a(getBaseContext()).e()) {
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    MivorioApplication.this.personalizedAds = true;
                                    return;
                                case NON_PERSONALIZED:
                                    MivorioApplication.this.personalizedAds = false;
                                    return;
                                case UNKNOWN:
                                    MivorioActivity.consentUnknown = true;
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            MivorioApplication.this.personalizedAds = true;
                        }
                    }
                };
                if (!consentInformation.b()) {
                    String deviceId = consentInformation.a();
                    new StringBuilder((String.valueOf(deviceId).length() + 93)).append("Use ConsentInformation.getInstance(context).addTestDevice(\"").append(deviceId).append("\") to get test ads on this device.");
                }
                // The listener above is only called when this task reports back, so
                // personalizedAds holds its previous value until then.
                ConsentInformation.ConsentInfoUpdateTask consentInfoUpdateTask = new ConsentInformation.ConsentInfoUpdateTask("https://adservice.google.com/getconfig/pubvendors", consentInformation, Arrays.asList(publisherIds), consentUpdateListener);
                consentInfoUpdateTask.execute(new Void[0]);
            }
        }catch (Exception e){}

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

            @Override
            public void onActivityStarted(Activity activity) {
                // A counter rather than a flag is used because, when moving from activity A to B,
                // B starts before A stops. The count goes 1, 2, 1 and never reaches 0, so no false
                // hidden event is sent.
                startedActivityCount++;
                if (startedActivityCount == 1) {
                    if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    if (visibilityListener != null) visibilityListener.onVisibilityChanged(false);
                }
            }
        });

        // The statics are set before the init calls below, so getAppContext is non-null from this
        // point on.
        appResources = getResources();
        appContext = getApplicationContext();

        AppInitializer.init();
        AdManager.init(this);

        hotchemi.android.rate.AppRate.with(this)
                .setInstallDays(6)
                .setLaunchTimes(0)
                .setRemindInterval(4)
                .setMessage(R.string.rate_popup_text)
                // A stored 0 means no install date yet. The date is written once and later
                // launches keep it. The stored launch count is rewritten as itself + 1 each time the
                // process creates the application.
                .monitor();
    }

    /**
     * Forwards a visibility change to VisibilityHelper. The hidden case passes appContext, which
     * is only set once onCreate has run.
     */
    static void applyVisibility(boolean visible) {
        if (visible) {
            VisibilityHelper.onAppVisible();
        } else {
            VisibilityHelper.onAppHidden(appContext);
        }
    }
}
