package net.renravan.freequran;

import android.view.View;

/**
 * Each run flips the state: while the time is hidden, it shows the view and clears the flag;
 * otherwise it hides the view and sets the flag. Repeated posts make the time blink. Without a
 * view, nothing changes.
 */
final class ToggleVisibilityRunnable implements Runnable {
    final Audio136328 audio;

    ToggleVisibilityRunnable(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.currentTimeHidden) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            this.audio.currentTimeHidden = !this.audio.currentTimeHidden;
        }

    }
}
