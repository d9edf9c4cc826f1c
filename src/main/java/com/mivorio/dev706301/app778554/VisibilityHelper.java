/*
 * Both methods are empty, so calls to them have no effect.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;

/**
 * Told when the app comes to the front or leaves it; nothing depends on it yet.
 */
final class VisibilityHelper {
    static void onAppHidden(Context context) {
    }

    static void onAppVisible() {
    }
}
