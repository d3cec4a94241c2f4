package net.renravan.freequran;

/**
 * Told by AudioCacheMap when the status of an entry changes.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheStatus status);
}
