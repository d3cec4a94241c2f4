package net.renravan.freequran;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so a pending run does not keep it alive; a collected view, or one that is
 * gone, is skipped.
 */
final class WeakAnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    public WeakAnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        if (view != null && this.animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(this.animation);
        }

    }
}
