package net.renravan.freequran;

/**
 * Marks the place a network's ad is shown in; handed to showInContainer with the container view.
 */
public final class AdContainer {
}
