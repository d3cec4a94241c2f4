package net.renravan.freequran;

/**
 * One cache entry. Only AudioCacheMap changes it.
 */
public final class CacheItem {
    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    boolean available;
    int progress;

    /** An entry for a key the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** The playback position in ms the track was left at. */
    public int getProgress() {
        return progress;
    }
}
