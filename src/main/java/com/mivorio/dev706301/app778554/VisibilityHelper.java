package com.mivorio.dev706301.app778554;

import android.content.Context;

/**
 * Told when the app comes to the front (b()) or leaves it (a(Context)); nothing depends on it yet.
 */
final class VisibilityHelper {
    static void a(Context context) {
    }

    static void b() {
    }
}
