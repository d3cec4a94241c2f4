package net.renravan.freequran;

/**
 * Posted by updateSeekBar; each run updates the seek bar and times, which posts the next run while
 * the service plays.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Audio136328 audio;

    ProgressUpdateRunnable(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.updateSeekBar();
    }
}
