package net.renravan.freequran;

import android.app.Activity;
import android.content.Intent;

/**
 * A launch kept for later: starts the intent from the activity when run.
 */
final class AnalyticsTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    AnalyticsTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
