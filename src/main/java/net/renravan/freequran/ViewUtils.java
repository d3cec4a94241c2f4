package net.renravan.freequran;

import android.view.View;

/**
 * View lookups.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    /** The view with the id under root (root itself included), or null. */
    static View findView(View root, int id) {
        return root.findViewById(id);
    }
}
