package net.renravan.freequran;

import android.widget.Toast;

/**
 * Ends a failed track info fetch: closes the progress dialog, leaves no fetch pending and tells the
 * user which track's info could not be read.
 */
final class MetadataErrorRunnable implements Runnable {
    final Audio136328 audio;
    final AudioItem item;

    MetadataErrorRunnable(Audio136328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        Toast.makeText(
                this.audio,
                this.audio.getString(R.string.error_reading_track_info, this.item.getTitle()),
                Toast.LENGTH_LONG
        ).show();
    }
}
