package net.renravan.freequran;

import android.widget.ScrollView;

/**
 * Puts the track info dialog back at the scroll position the screen kept.
 */
final class ScrollPositionRunnable implements Runnable {
    final Audio136328 audio;
    final ScrollView scrollView;

    ScrollPositionRunnable(Audio136328 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
