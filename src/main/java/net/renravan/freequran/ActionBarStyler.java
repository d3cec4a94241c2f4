package net.renravan.freequran;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Gives the action bar background for a named style.
 */
final class ActionBarStyler {
    /**
     * "classic" is a plain bar in R.color.actionbar_classic; any other name gives null, which
     * keeps the theme's own background.
     */
    Drawable getStyle(Context context, String name) {
        if ("classic".equals(name)) {
            return new ColorDrawable(context.getResources().getColor(R.color.actionbar_classic));
        }
        return null;
    }
}
