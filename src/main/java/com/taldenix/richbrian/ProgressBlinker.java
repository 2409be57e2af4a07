package com.taldenix.richbrian;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every interval while running; the screen uses it to blink the time label. */
final class ProgressBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    ProgressBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
