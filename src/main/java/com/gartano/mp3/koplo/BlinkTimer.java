/*
 * Repeats a caller's Runnable on the main looper every 500 ms: start() schedules a loop that
 * reposts itself, and stop() removes the pending post.
 */
package com.gartano.mp3.koplo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting only after the tick has run keeps a 500 ms gap after each tick ends, so a
            // slow tick delays the next one.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts, or restarts, the ticking; a running timer keeps a single loop. */
    public void start() {
        // Removing first is what keeps a single loop: two start() calls leave one pending post,
        // and the first tick comes 500 ms after the last start.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
