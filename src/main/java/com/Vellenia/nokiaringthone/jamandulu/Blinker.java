/*
 * Repeats a runnable on the constructing thread's Handler: start posts the first tick half a
 * second later, each tick runs the runnable and posts itself again, and stop removes the pending
 * tick.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.os.Handler;

/** Runs its runnable every half second on the main thread, between start and stop. */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The tick posts itself again only after the runnable has run, so the ticks are
                // spaced PERIOD_MILLIS apart.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // The guard keeps repeated starts from starting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
