/*
 * Looks up theme attributes through TypedValue, following references, and falls back to a given
 * value when the theme lacks the attribute. getTheme builds a theme that getPrimaryColor and
 * getSecondaryColor can read from.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
final class ThemeUtils {
    /** The style an attribute of the context's theme refers to, or 0. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the given style. */
    static Resources.Theme getTheme(Context context, int themeRes) {
        // newTheme starts with no attributes, so only the applied style's attributes are set on
        // it.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, R.attr.colorPrimary, 0);
    }

    /** The theme's accent colour, or the primary colour when it has none. */
    static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return color(theme, R.attr.colorAccent, primaryColor);
    }

    static int getThemeColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour reference is followed so that data holds the packed
        // colour value.
        return theme.resolveAttribute(attr, value, true) ? value.data : fallback;
    }
}
