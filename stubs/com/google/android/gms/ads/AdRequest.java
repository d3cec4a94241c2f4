// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (not available
// here): an empty request, built as with the SDK.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The request went through but no ad was there to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Builds an AdRequest. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
