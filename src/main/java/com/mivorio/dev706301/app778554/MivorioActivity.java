/*
 * Base screen whose onCreate runs in a fixed order: the subclass's setContentView(), the toolbar
 * setup when isToolbarEnabled() allows it, the rating check, then a step delayed by one second for
 * consent and ads. Subclasses steer it by overriding the protected hooks, which all default to off
 * or empty. The static consentUnknown flag is shared by all screens, and showConsentForm()
 * consumes it so that only one screen loads the form. Up navigation finds the parent by class name
 * through ActivityHelper.
 */
package com.mivorio.dev706301.app778554;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.ads.consent.ConsentForm;

/**
 * The app's screen base: lays out the screen through setContentView(), puts its toolbar up as
 * the action bar with Up to a reachable parent screen, shows the consent form when the consent
 * update answered UNKNOWN, shows the rating prompt once the application's AppRate conditions are
 * met, and loads the ad a moment after the start.
 */
public class MivorioActivity extends AppCompatActivity {
    /** Raised when the consent update answers UNKNOWN. */
    static boolean consentUnknown;

    /**
     * Delay in milliseconds before the consent check and onDelayedAdLoad() run.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar below.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow appears only if isParentReachable() returns true, and by default it
            // returns false.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // There is no artwork to take a swatch from: -1 for both colours.
            onToolbarSwatchReady(-1, -1);
        }
        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen that finished within that second gets neither the form nor the ad.
                if (!isFinishing()) {
                    // The consent update may answer after the screen has come to the front.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        showConsentForm();
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showConsentForm();
    }

    /** While the consent update's UNKNOWN flag is up, the screen in front shows the consent form. */
    private void showConsentForm() {
        if (consentUnknown) {
            // Cleared before loading, so the next screen to resume does not load a second form.
            consentUnknown = false;
            MivorioApplication app = (MivorioApplication) getApplication();
            // The form is kept on the application rather than in this screen's own fields.
            app.consentForm = new ConsentForm(this, new MivorioConsentFormListener(app));
            app.consentForm.load();
        }
    }

    /** Sets the screen's layout. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens Up may lead to, the first that exists winning. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar's colours are known; -1 stands for none. */
    protected void onToolbarSwatchReady(int accentColor, int primaryColor) {
    }

    /** The screen's ad may load now. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, as when the toolbar is disabled, the title goes to the activity
        // instead.
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /** The screen has inflated its own menu; the app adds no default items to it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeDefaultMenus) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only the home item is handled here; other items, and home when no parent is found,
            // go to the superclass.
            Class<?> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP returns to an existing parent instance in the back stack instead of
                // adding a new one, and finish() removes this screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent screen exists in the app. */
    public static class ActivityHelper {
        /** The flavour names the parent's look; the parent is the same class in any flavour. */
        public boolean isReachable(Activity activity, String flavour) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            // Tries each name in order and returns the first class that loads; an empty array, as
            // by default, or no loadable name gives null.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not part of this build: try the next one.
                }
            }
            return null;
        }
    }
}
