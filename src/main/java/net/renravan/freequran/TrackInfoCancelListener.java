package net.renravan.freequran;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: closes it like OK does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio136328 audio;

    TrackInfoCancelListener(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
        this.audio.removeDialog(2);
    }
}
