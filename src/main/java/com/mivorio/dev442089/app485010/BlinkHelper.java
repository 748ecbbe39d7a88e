/*
 * A Runnable that reposts itself on a main-looper Handler gives the ticks, and start clears any
 * pending tick first so repeated starts never run two chains.
 */
package com.mivorio.dev442089.app485010;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to make a
 * label blink.
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after each run keeps the chain going until stop removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clears any earlier chain; the first tick comes after one interval, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
