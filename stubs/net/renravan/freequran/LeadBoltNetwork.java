// Stand-in for the app's wrapper around the LeadBolt ad SDK (not available here). The shipped
// configuration never creates it: LeadBolt is disabled in AdFallbackChain, and the base class's
// defaults (shows nothing, lifecycle does nothing) are all its calls need.
package net.renravan.freequran;

public final class LeadBoltNetwork extends BaseFallbackNetwork {
}
