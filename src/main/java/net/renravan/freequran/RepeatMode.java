package net.renravan.freequran;

/**
 * Stored by name in the preferences and read back with valueOf.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
