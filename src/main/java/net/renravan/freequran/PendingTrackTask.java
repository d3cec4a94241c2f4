package net.renravan.freequran;

/**
 * Work waiting for a track; the screen keeps one in a field.
 */
final class PendingTrackTask {
}
