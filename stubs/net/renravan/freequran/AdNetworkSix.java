// Stand-in for the app's wrapper around an ad network SDK (not available here). The shipped
// configuration never creates it: AdFallbackChain's field stays null, and the base class's
// defaults (shows nothing, lifecycle does nothing) are all its calls need.
package net.renravan.freequran;

public final class AdNetworkSix extends BaseFallbackNetwork {
}
