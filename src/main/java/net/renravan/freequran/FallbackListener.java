package net.renravan.freequran;

import android.app.Activity;
import android.view.View;

/**
 * Told by an ad network that it showed nothing, so the next fallback network can be tried.
 */
public interface FallbackListener {
    /** Tries the next fallback network under the given root view. */
    void showNextFallbackNetwork(Activity activity, View view);

    /** Starts the next scan over from the first fallback network. */
    void resetFallbackIndex();
}
