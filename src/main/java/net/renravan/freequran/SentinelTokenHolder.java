/*
 * Holds one shared SentinelToken, created when this holder class is initialized.
 */
package net.renravan.freequran;

final class SentinelTokenHolder {
    public static final SentinelToken token = new SentinelToken((byte) 0);
}
