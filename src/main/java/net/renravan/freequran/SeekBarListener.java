/*
 * Forwards user drags on the seek bar to Audio136328. It seeks the service only while a playlist
 * is playing, but always updates the shown time text. Progress changed by code, where fromUser is
 * false, is ignored, as are touch start and stop.
 */
package net.renravan.freequran;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio136328 audio;

    SeekBarListener(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }

            // The time text follows the drag even when no playlist is playing and no seek happens.
            this.audio.setCurrentTime(TimeFormat.format(progress));
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
