/*
 * An empty marker type; outside the class, only the package-visible byte constructor can create
 * it.
 */
package net.renravan.freequran;

public final class SentinelToken {
    private SentinelToken() {
    }

    SentinelToken(byte ignored) {
        this();
    }
}
