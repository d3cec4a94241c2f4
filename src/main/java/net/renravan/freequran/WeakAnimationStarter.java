package net.renravan.freequran;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so a pending run does not keep it alive; a collected view, or one whose
 * visibility is 8, is skipped.
 */
final class WeakAnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference viewRef;

    public WeakAnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View) this.viewRef.get();
        Animation animation = this.animation;
        if (view != null && animation != null && view.getVisibility() != 8) {
            view.startAnimation(animation);
        }

    }
}
