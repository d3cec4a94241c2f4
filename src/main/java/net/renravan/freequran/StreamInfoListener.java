package net.renravan.freequran;

/**
 * Takes a live stream's status to the screen. A stream whose status arrived is remembered, so the
 * screen does not fetch it again.
 */
final class StreamInfoListener {
    final Audio136328 audio;
    final AudioItem item;

    StreamInfoListener(Audio136328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final void onStreamInfoLoaded(ItemCallback info) {
        this.audio.lastStreamInfoUri = this.item.getUri();
        this.audio.showTrackInfo(this.item, info);
    }

    /**
     * The status page could not be read: the error path, which clears the fetch and says so.
     */
    final void onStreamInfoFailed() {
        new MetadataErrorRunnable(this.audio, this.item).run();
    }
}
