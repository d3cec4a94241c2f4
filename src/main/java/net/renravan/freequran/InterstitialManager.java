package net.renravan.freequran;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial ad shown before a launch: a launch asked while the ad is loaded shows the ad
 * first and runs when it is dismissed; otherwise it runs at once.
 */
final class InterstitialManager extends InterstitialHelperBase {
    /** The interstitial; null after a failed load and after it was closed. */
    InterstitialAd interstitialAd;
    /** The launch waiting for the shown ad to be dismissed. */
    private Runnable pendingLaunch;

    /** Creates the interstitial and starts loading it; its listener reports back here. */
    void load(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * When the ad is loaded, pauses playback for it, keeps the launch until it is dismissed, shows
     * it and returns true. Otherwise returns false and keeps nothing: the caller launches at once.
     */
    boolean showBefore(Activity activity, Runnable launch) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        }
        pendingLaunch = launch;
        pausePlayback(activity);
        interstitialAd.show();
        return true;
    }

    /**
     * A load ended, with or without an ad. Nothing waits on it: launches never wait for the ad,
     * they look at whether it is loaded when they are asked.
     */
    void onLoadFinished() {
    }

    /**
     * A load failed. The listener has already dropped the ad, so launches run at once; nothing is
     * pending, as a launch is kept only while an ad shows.
     */
    void onLoadFailed() {
    }

    /** The shown ad was closed: runs the launch it held back. */
    void onAdDismissed() {
        Runnable launch = pendingLaunch;
        pendingLaunch = null;
        if (launch != null) {
            launch.run();
        }
    }
}
