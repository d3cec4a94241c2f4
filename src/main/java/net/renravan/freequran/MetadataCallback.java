package net.renravan.freequran;

/**
 * Receives the tags a metadata task has read.
 */
public interface MetadataCallback {
    void onMetadataLoaded(AudioMetadata metadata);
}
