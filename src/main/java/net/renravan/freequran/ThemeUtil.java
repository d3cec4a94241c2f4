package net.renravan.freequran;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme, title and action bar helpers for the screen.
 */
final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The theme the activity runs with: its manifest entry's theme, or the application's theme
     * when the entry has none (or the context is not an activity).
     */
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                    .getActivityInfo(((Activity) context).getComponentName(), 0)
                    .getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the application's theme applies
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's label from the manifest; the title is the same for every theme.
     */
    static String getAppTitle(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Sets the style from ActionBarStyler.getStyle as the action bar's background; a null style
     * leaves the theme's own background.
     */
    static void applyStyle(ActionBar actionBar, Drawable style) {
        if (style != null) {
            actionBar.setBackgroundDrawable(style);
        }
    }

    /**
     * The home/up item finishes the activity and counts as handled; any other item is left to the
     * caller.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
