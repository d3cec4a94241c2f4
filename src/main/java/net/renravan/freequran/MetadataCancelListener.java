package net.renravan.freequran;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" progress dialog: stops the fetch, which then reports nothing,
 * and leaves none pending.
 */
final class MetadataCancelListener implements DialogInterface.OnCancelListener {
    final Audio136328 audio;

    MetadataCancelListener(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoTask = null;
        }
        this.audio.pendingTrackItem = null;
    }
}
