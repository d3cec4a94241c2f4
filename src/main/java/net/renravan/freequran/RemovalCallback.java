package net.renravan.freequran;

/**
 * Finishes AudioCacheService.deleteCache once FileRemovalTask has run: the entry is marked
 * unavailable (status READY) and DELETED is broadcast, or ERROR when the file could not be
 * deleted.
 */
final class RemovalCallback {
    final AudioCacheService service;
    final String uri;
    final String path;

    RemovalCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    final void onRemoved(boolean deleted) {
        if (deleted) {
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        }
        else {
            service.broadcastError(uri);
        }
    }
}
