package net.renravan.freequran;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * What happens when the screen is created.
 */
final class LaunchHelper {
    private static final String PREFS_NAME = "net.renravan.freequran.LaunchHelper";
    private static final String KEY_LAUNCHED = "launched";

    private LaunchHelper() {
    }

    /**
     * At the first launch ever shows the app dialog (dialog 0) and stores that it was shown, so
     * later launches show nothing.
     */
    static void onLaunch(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_LAUNCHED, false)) {
            prefs.edit().putBoolean(KEY_LAUNCHED, true).commit();
            activity.showDialog(0);
        }
    }
}
