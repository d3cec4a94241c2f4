package net.renravan.freequran;

/**
 * Rebroadcasts status changes of a map that AudioCacheLoader delivered to the service.
 */
final class LoadedCacheListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onStatusChanged(String key, CacheStatus status) {
        receiver.service.broadcastStatusChange(key, status);
    }
}
