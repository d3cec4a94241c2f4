package net.renravan.freequran;

/**
 * Stored by name in the preferences and read back with valueOf.
 */
public enum ShuffleMode {
    SHUFFLE,
    SEQUENTIAL
}
