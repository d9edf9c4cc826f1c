package com.mivorio.dev706301.app778554;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override: nothing is added when the base class calls a().
     */
    @Override
    public final void a() { }
}
