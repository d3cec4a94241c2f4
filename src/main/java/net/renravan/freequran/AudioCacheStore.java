package net.renravan.freequran;

/**
 * Cache entries keyed by track URI: status, cached file, availability of that file and the
 * playback position (ms) the track was left at.
 */
public interface AudioCacheStore {
    CacheStatus getStatus(String key);

    /** True when the entry has a downloaded file that is available, not merely an entry. */
    boolean isCached(String key);

    boolean hasItem(String key);

    void setAvailable(String key, boolean available);

    /** The entry's file path, "" when none. */
    String getFilePath(String key);

    /** A path in the cache directory for the key, without storing it. */
    String createFilePath(String key);

    /** The name of the entry's file, "" when none. */
    String getFileName(String key);

    void setFilePath(String key, String path);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setStatus(String key, CacheStatus status);

    /** The entry, or CacheItem.empty() when there is none. */
    CacheItem getCacheItem(String key);

    /** Stores the playback position in ms the track was left at. */
    void setProgress(String key, int progress);

    void setItem(String key, int progress, CacheStatus status);
}
