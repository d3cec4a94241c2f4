package net.renravan.freequran;

/**
 * How AudioService plays a track; stored by name in the preferences.
 */
public enum PlayerType {
    STREAM
}
