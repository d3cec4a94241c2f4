// Stand-in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK (not
// available here). It reaches no network: every load ends in no fill, unless a test delivers a
// fill with simulateFill() first. show() shows nothing; the close is the listener's onAdClosed,
// which a test calls through getAdListener() as the SDK would when the user closes the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * Reports no fill to the listener, posted on the main looper as the SDK answers; nothing is
     * reported when a fill was delivered before the post runs.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded && adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** True from a delivered fill until the ad is shown. */
    public boolean isLoaded() {
        return loaded;
    }

    /** An ad shows once: afterwards it is no longer loaded. */
    public void show() {
        loaded = false;
    }

    /**
     * Stand-in only: what the SDK does when a load gets an ad. The ad becomes loaded and the
     * listener hears onAdLoaded.
     */
    public void simulateFill() {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
