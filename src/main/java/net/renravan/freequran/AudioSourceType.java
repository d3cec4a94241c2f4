package net.renravan.freequran;

/**
 * Where PlaylistBuilder takes its tracks from. AUTOMATIC lists the audio files of the playlist
 * folder in the assets.
 */
public enum AudioSourceType {
    AUTOMATIC
}
