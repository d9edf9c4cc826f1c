package com.mivorio.dev706301.app778554;

import android.support.v7.app.AppCompatActivity;

public class MivorioActivity extends AppCompatActivity {
    /** Raised when the consent update answers UNKNOWN. */
    static boolean consentUnknown;
}
