package net.renravan.freequran;

/**
 * Where a cache entry stands. NONE: nothing happened to it yet; READY: checked on disk or its
 * file removed; QUEUED: handed to FileDownloader; the rest follow FileDownloader's broadcasts.
 */
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
