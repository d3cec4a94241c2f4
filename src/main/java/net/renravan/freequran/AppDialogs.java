package net.renravan.freequran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The app dialog (dialog 0 of the screen).
 */
final class AppDialogs {
    private AppDialogs() {
    }

    /**
     * An alert with the app's title, the about text and an OK button that closes it.
     */
    static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
            .setTitle(ThemeUtil.getAppTitle(activity, ThemeUtil.getThemeId(activity)))
            .setMessage(R.string.about_text)
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
