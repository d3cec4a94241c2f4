/*
 * An empty marker type; outside the class, only the package-visible byte constructor can create
 * it.
 */
package net.renravan.freequran;

public final class SecondSentinelToken {
    private SecondSentinelToken() {
    }

    SecondSentinelToken(byte ignored) {
        this();
    }
}
