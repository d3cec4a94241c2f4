package net.renravan.freequran;

import android.os.Handler;

/**
 * Runs the given runnable every delayMillis while running is set, so a view toggled by it blinks.
 * The screen posts and removes runnable and sets running itself.
 */
final class BlinkTicker {
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTicker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
