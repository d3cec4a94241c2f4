/*
 * Switches the activity from dialog 3 to dialog 2 for one track. It removes dialog 3, loads the
 * item and callback into the activity, refreshes the track views, sets the showing flag, shows
 * dialog 2 and sets the track title.
 */
package net.renravan.freequran;

final class ShowTrackRunnable implements Runnable {
    final Audio136328 audio;
    final AudioItem item;
    final ItemCallback callback;

    ShowTrackRunnable(Audio136328 audio, AudioItem item, ItemCallback callback) {
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.setTrackInfo(this.item, this.callback);
        this.audio.updateTrackViews();
        // The flag is set before showDialog(2), so code that runs while the dialog is created
        // already sees it as true.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        this.audio.setTrackTitle(this.item.getTitle());
    }
}
