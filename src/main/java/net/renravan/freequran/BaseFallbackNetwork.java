package net.renravan.freequran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network of the fallback chain. By default it shows nothing, is never ready, has priority
 * zero and has nothing to do in the activity's lifecycle; networks override what they do.
 */
public abstract class BaseFallbackNetwork {
    /** The chain to tell when this network shows nothing; set when the chain picks it. */
    FallbackListener fallbackListener;
    /** True when the chain picked this network as a fallback. */
    boolean isFallback;

    /** Shows an ad in the container; true when one is shown. */
    public boolean showInContainer(Activity activity, ViewGroup container, AdContainer wrapper) {
        return false;
    }

    /** Shows an ad on the given view; true when one is shown. */
    protected boolean canShowOn(Activity activity, View view) {
        return false;
    }

    /** The id of the view this network's ad goes in. */
    protected int getPriority() {
        return 0;
    }

    /** True when an ad is loaded and can be shown at once. */
    protected boolean isReady() {
        return false;
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }
}
