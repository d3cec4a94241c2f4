package net.renravan.freequran;

/**
 * Takes the tags read for an asset or remote track to the screen: the item keeps them, the screen
 * stores them for the track info dialog (updateTrackViews copies them in after setTrackInfo has
 * cleared artist, album and year) and shows the dialog.
 */
final class MetadataListener implements MetadataCallback {
    final Audio136328 audio;
    final AudioItem item;

    MetadataListener(Audio136328 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata) {
        this.item.setTags(metadata.getArtist(), metadata.getAlbum(), metadata.getYear());
        this.audio.trackInfoMetadata = metadata;
        this.audio.showTrackInfo(this.item, ItemCallback.empty());
    }

    /**
     * The tags could not be read: the error path, which clears the fetch and says so.
     */
    final void onMetadataFailed() {
        new MetadataErrorRunnable(this.audio, this.item).run();
    }
}
