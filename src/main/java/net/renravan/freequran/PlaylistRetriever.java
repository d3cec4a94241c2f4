package net.renravan.freequran;

/**
 * A background fetch of a playlist; the screen cancels a running one when it stops.
 */
interface PlaylistRetriever extends Cancellable {
}
