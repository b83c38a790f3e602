package com.syvatec.laguindiajos;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis while scheduled; the caller posts hideRunnable and clears
 * scheduled when it removes it.
 */
final class DelayedHider {
    /**
     * Bound to the main looper, so the action runs on the main thread whoever posts it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500L;
    final Runnable hideRunnable;
    boolean scheduled;

    DelayedHider(final Runnable action) {
        this.hideRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposts itself only while scheduled is set; clearing it ends the loop after the
                // current run.
                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
