/*
 * Repeats a step on the creating thread's looper: start() runs it at once and then every 500 ms,
 * and stop() cancels the pending run.
 */
package com.mivorio.dev706301.app778554;

import android.os.Handler;

/**
 * Runs a blink step every half second between start() and stop().
 */
final class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler();
    private final Runnable tick;

    BlinkHandler(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Cleared first, so a second start() does not run two loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
