package net.renravan.freequran;

/**
 * Rebroadcasts status changes of the map AudioCacheService created itself.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String key, CacheStatus status) {
        service.broadcastStatusChange(key, status);
    }
}
