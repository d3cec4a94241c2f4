// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (not available
// here): the callbacks an ad reports to; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad loaded. */
    public void onAdLoaded() {
    }

    /** A load ended without an ad; errorCode is one of AdRequest's ERROR_CODE_* values. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** A shown ad was closed. */
    public void onAdClosed() {
    }
}
