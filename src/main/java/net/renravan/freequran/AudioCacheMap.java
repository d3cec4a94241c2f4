/*
 * Keeps per-track cache entries in a HashMap keyed by track URI, and lets callers read and update
 * status, file path, availability and saved position. Reads go through getCacheItem, which never
 * adds an entry, while every setter goes through item, which creates one on demand, so hasItem is
 * true only for tracks that were written. Status changes reach the single listener; the JSON and
 * Parcel forms carry the entries but not the listener, so a map that arrives anywhere starts
 * without one.
 */
package net.renravan.freequran;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache in memory: track URI to CacheItem. It travels between AudioCacheService and
 * its saver and loader as a Parcelable (the listener stays behind), and is stored as JSON.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** Shared placeholder map; AudioCacheService replaces it rather than giving it a listener. */
    static final AudioCacheMap emptyFile = new AudioCacheMap();

    /**
     * Reads fields in exactly the order writeToParcel writes them: the count, then per entry the
     * key, status name, path, availability as 0 or 1, and progress; changing one side without the
     * other corrupts every later entry.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                CacheItem item = new CacheItem();
                item.status = CacheStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.available = in.readInt() != 0;
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener; setting a new one replaces the old, and null silences notifications.
     */
    private CacheListener listener;

    /** The entry for key, created (status NONE) when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = getCacheItem(key);
        // Example: an entry marked available but with path "" is not cached; a missing key is
        // judged on CacheItem.empty().
        return item.available && item.filePath.length() > 0;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public void setAvailable(String key, boolean available) {
        item(key).available = available;
    }

    @Override
    public String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    @Override
    public String createFilePath(String key) {
        // Uses only the URI's last path segment: a key ending in "/001.mp3" maps to the cache
        // directory plus "/001.mp3". Nothing is stored; setFilePath keeps it.
        return getCacheDirectory() + "/" + Uri.parse(key).getLastPathSegment();
    }

    @Override
    public String getFileName(String key) {
        String path = getFilePath(key);
        // An empty stored path gives "" rather than a name built from an empty File.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /** Context-free, so a map built anywhere agrees on it: the app's folder on external storage. */
    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/net.renravan.freequran/cache";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /** Tells the listener when the status actually changes. */
    @Override
    public void setStatus(String key, CacheStatus status) {
        CacheItem item = item(key);
        // Setting the status an entry already has neither stores nor notifies, so repeated updates
        // give one callback.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    @Override
    public CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is returned for a missing key but not stored, so reading leaves the map
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setItem(String key, int progress, CacheStatus status) {
        // Progress is stored before the status, so a listener told of the new status already sees
        // the new position.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The entries as JSON, for AudioCacheSaver. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Each entry becomes an object under its key, with the four fields fromJson reads back by
        // the same names.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("status", item.status.name());
            value.put("path", item.filePath);
            value.put("available", item.available);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json;
    }

    /**
     * A map read back from toJson's form, for AudioCacheLoader. An unknown status throws
     * IllegalArgumentException.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A missing entry object or field throws JSONException; AudioCacheLoader catches it
            // and answers ERROR.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheStatus.valueOf(value.getString("status"));
            item.filePath = value.getString("path");
            item.available = value.getBoolean("available");
            item.progress = value.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so CREATOR knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.available ? 1 : 0);
            out.writeInt(item.progress);
        }
    }
}
