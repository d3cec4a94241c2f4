package net.renravan.freequran;

import android.widget.Toast;

/**
 * Closes the progress dialog when there was no track to describe, and says so.
 */
final class MissingTrackRunnable implements Runnable {
    final Audio136328 audio;

    MissingTrackRunnable(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.no_track, Toast.LENGTH_LONG).show();
    }
}
