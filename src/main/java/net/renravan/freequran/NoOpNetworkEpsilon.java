/*
 * A fallback network placeholder: isReady, canShowOn and showInContainer always return false, and
 * getPriority always returns 0, so it never shows.
 */
package net.renravan.freequran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpNetworkEpsilon extends BaseFallbackNetwork {
    @Override
    public final boolean showInContainer(Activity activity, ViewGroup container, AdContainer wrapper) {
        return false;
    }

    @Override
    protected final boolean canShowOn(Activity activity, View view) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }
}
