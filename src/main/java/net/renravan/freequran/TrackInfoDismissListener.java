package net.renravan.freequran;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: closes it, so a recreated screen no longer shows it.
 */
final class TrackInfoDismissListener implements DialogInterface.OnClickListener {
    final Audio136328 audio;

    TrackInfoDismissListener(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
        this.audio.removeDialog(2);
    }
}
