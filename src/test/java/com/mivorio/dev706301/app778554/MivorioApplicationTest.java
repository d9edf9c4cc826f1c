/*
 * Tests what MivorioApplication does at startup. It checks the rating library's counters in its
 * preference file, the rating prompt on a screen start, and how ad consent is fetched, shown and
 * recorded. Consent updates answer on another thread, so `await` polls while draining the main
 * looper. MivorioActivity.consentUnknown and the stored consent status outlive a test, so
 * resetConsent restores both after each test.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import hotchemi.android.rate.AppRate;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds, and idles the main looper each
     * round so callbacks posted there can run. It then fails by assertion if the condition still
     * does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The cast fails unless the Robolectric application is a MivorioApplication.
     */
    private final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();

    @After
    public void resetConsent() {
        // Stores UNKNOWN as the consent status again and clears the flag, so what one test chose
        // does not reach the next.
        ConsentInformation.a(app).setConsentStatus(ConsentStatus.UNKNOWN);
        MivorioActivity.consentUnknown = false;
    }

    @Test
    public void startWritesInstallDateOnceAndCountsLaunches() {
        // android-rate keeps the first test's application in a static: start this one afresh.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // The rating library's own file and keys are read directly; clearing the file starts the
        // test with no install date and no launches.
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        prefs.edit().clear().commit();
        app.onCreate();
        // The first onCreate writes a nonzero install date and one launch. The second keeps that
        // date and counts two launches.
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installDate);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aScreenStartShowsTheRatingPromptSixDaysAfterInstall() throws Exception {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        prefs.edit().clear().commit();
        // Keep the consent form out of the way: this start's update answers after the test's first.
        ConsentInformation.a(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        app.onCreate();
        // Waits until the consent update has set personalizedAds, so it cannot answer later and
        // disturb the screens below.
        await(() -> app.personalizedAds);
        // Cleared so the screen started below does not show the consent form.
        MivorioActivity.consentUnknown = false;
        new ServiceHost();
        Robolectric.buildActivity(Audio297082.class).setup();
        // The install date is only moments old, so no prompt is shown yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Backdates the install by ten days, past the six days the test name gives, so the next
        // screen start shows the prompt.
        prefs.edit().putLong("android_rate_install_date", System.currentTimeMillis() - Duration.ofDays(10).toMillis()).commit();
        Robolectric.buildActivity(Audio297082.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void unknownConsentShowsTheFormOnTheScreenInFrontAndRecordsTheChoice() throws Exception {
        new ServiceHost();
        // The update answered before any screen: the first screen shows the form as it resumes.
        await(() -> MivorioActivity.consentUnknown);
        Audio297082 screen = Robolectric.buildActivity(Audio297082.class).setup().get();
        // Showing the form on the resumed screen clears the flag.
        assertFalse(MivorioActivity.consentUnknown);
        AlertDialog form = (AlertDialog) app.consentForm.dialog;
        assertTrue(form.isShowing());
        // The dialog's context wraps the screen itself, so the form belongs to the screen in
        // front.
        assertSame(screen, ((ContextWrapper) form.getContext()).getBaseContext());

        // The positive button records personalized ads and the negative one records
        // non-personalized ads; each is awaited because the answer arrives asynchronously.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.personalizedAds);
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !app.personalizedAds);

        // The update answers after the screen has come to the front: the form shows with the
        // delayed ad load.
        app.consentForm = null;
        app.onCreate();
        await(() -> MivorioActivity.consentUnknown);
        // One second of looper time runs the delayed ad load, and that load is what shows the form
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MivorioActivity.consentUnknown);
        assertTrue(app.consentForm.dialog.isShowing());
        assertSame(screen, ((ContextWrapper) app.consentForm.dialog.getContext()).getBaseContext());
    }

    @Test
    public void knownConsentSetsPersonalizedAds() throws Exception {
        // The status stored before onCreate decides personalizedAds: PERSONALIZED gives true and
        // NON_PERSONALIZED gives false.
        ConsentInformation.a(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        app.onCreate();
        await(() -> app.personalizedAds);

        ConsentInformation.a(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        app.onCreate();
        await(() -> !app.personalizedAds);
    }
}
