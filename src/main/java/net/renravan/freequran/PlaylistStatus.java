package net.renravan.freequran;

/**
 * What the playlist manager did last. Stored and broadcast by name and read back with valueOf.
 */
public enum PlaylistStatus {
    EXPANDED,
    SAVED,
    ERROR_EXPANDING,
    ERROR_SAVING
}
