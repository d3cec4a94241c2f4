package net.renravan.freequran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle and launch hooks of the screen: the interstitial around launches and the fallback ad
 * chain's lifecycle.
 */
final class ActivityHooks {
    /** Created and loaded by the first onCreate; kept for the life of the process. */
    static InterstitialManager interstitialManager;

    private ActivityHooks() {
    }

    /** Nothing to prepare before a launch intent is built. */
    static void beforeLaunch() {
    }

    /** Shows a loaded interstitial first and runs the task when it is dismissed; else runs it now. */
    static void launch(Activity activity, AnalyticsTask task) {
        if (interstitialManager == null || !interstitialManager.showBefore(activity, task)) {
            task.run();
        }
    }

    /**
     * The first call creates the interstitial manager and loads its ad; later calls (a recreated
     * screen) keep it. No banner is shown in the content layout: the fallback chain creates no
     * network in this configuration.
     */
    static void onCreate(Activity activity, LinearLayout contentLayout) {
        if (interstitialManager == null) {
            interstitialManager = new InterstitialManager();
            interstitialManager.load(activity.getApplicationContext());
        }
    }

    /** Nothing to do at start. */
    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
        AdFallbackChain.onResumeAll(activity);
    }

    static void onPause(Activity activity) {
        AdFallbackChain.onPauseAll(activity);
    }

    /** Nothing to do at stop. */
    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
        AdFallbackChain.onDestroyAll(activity);
    }

    /** Nothing to do on back: the screen's default handling follows. */
    static void onBackPressed(Activity activity) {
    }

    /** Nothing to do at restart. */
    static void onRestart() {
    }
}
