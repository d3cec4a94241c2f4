package net.renravan.freequran;

/**
 * Broadcast by name in STATE_CHANGED and read back with valueOf.
 */
public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
