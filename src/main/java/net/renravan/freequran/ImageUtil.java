package net.renravan.freequran;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Image helpers for the screen.
 */
final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Decodes the bitmap resource and shows it in the view.
     */
    static void loadBackground(ImageView view, Resources resources, int resId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
    }
}
