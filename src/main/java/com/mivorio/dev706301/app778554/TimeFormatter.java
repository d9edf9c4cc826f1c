/*
 * Formats a millisecond count as minutes and seconds, adding hours from 3600 seconds on.
 */
package com.mivorio.dev706301.app778554;

import java.util.Locale;

/**
 * Shows a time in ms as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    static String format(int millis) {
        // Drops partial seconds and clamps negative values to 0:00; 3725000 ms gives 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
