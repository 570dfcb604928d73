package com.mivorio.dev445584.app1024500;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action on the main thread every half second from start() until stop(). A start() while
 * it is running adds no second series of ticks.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /** Removes the pending tick; the caller sets the final visibility. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
