/*
 * Holds one shared SecondSentinelToken, created when this holder class is initialized.
 */
package net.renravan.freequran;

final class SecondSentinelTokenHolder {
    public static final SecondSentinelToken token = new SecondSentinelToken((byte) 0);
}
