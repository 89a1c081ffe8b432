/*
 * Repeats a callback on the main looper: the wrapped tick runs the caller's Runnable and then
 * posts itself again after 500 ms, until stop() removes the pending post.
 */
package com.elnovan.melbourne;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable tick) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // The first tick comes one interval after start(), not at once, and the flag keeps a
        // second start() from adding a parallel chain.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
