/*
 * Reads branding from resources: the colour is the theme's colorPrimary resolved through
 * ThemeUtils, and the name is the app_name string.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;

/**
 * The app's brand: its colour and its name.
 */
final class AppUtils {
    static int getBrandColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }

    /** The app's name as shared texts give it; the brand colour doesn't change it. */
    static String getBrandName(Context context, int brandColor) {
        return context.getString(R.string.app_name);
    }
}
