package net.renravan.freequran;

/**
 * Why the playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC).
 */
public enum TrackAdvance {
    MANUAL,
    AUTOMATIC
}
