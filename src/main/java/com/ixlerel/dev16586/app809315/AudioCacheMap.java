package com.ixlerel.dev16586.app809315;

import android.app.ActivityThread;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by URL. Each URL is downloaded to a file of the cache directory named after the
 * URL, so a bare file name gives the same path as its URL. The map is concurrent because the
 * loader, saver and updater services read it on their worker threads.
 */
public class AudioCacheMap {

    /**
     * One shared empty map, with capacity 0 and no delete listener.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    private final Map<String, CacheItem> items;
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
        items = new ConcurrentHashMap<>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    /**
     * Entries of other replace those of this map with the same URL.
     */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Creates the entry on first use of a key, with its file name derived from the key and default
     * fields.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(fileNameOf(key));
            items.put(key, item);
        }
        return item;
    }

    void setState(String key, int position, CacheItem.ItemStatus status) {
        item(key).position = position;
        setStatus(key, status);
    }

    void setPosition(String key, int position) {
        item(key).position = position;
    }

    void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Creates the entry for a new URL; the status listener hears of each status that changes.
     */
    void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = item(key);
        // Setting the same status again is silent; the listener runs on the thread that called
        // setStatus.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    String getDirectory() {
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Takes a URL or the file name of its entry.
     */
    String getFilePath(String key) {
        return new File(getDirectory(), fileNameOf(key)).getPath();
    }

    /**
     * Letters, digits, '.', '-' and '_' are kept and anything else becomes '_', so the name of a
     * name is itself; a long name keeps its end, where the extension is.
     */
    private static String fileNameOf(String key) {
        String name = key.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 120) {
            // The hash in hex (up to 8 digits) plus the last 100 chars gives at most 108 chars.
            name = Integer.toHexString(name.hashCode()) + name.substring(name.length() - 100);
        }
        return name;
    }

    String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    String getTempPath(String key) {
        CacheItem item = items.get(key);
        // An empty string, never null, when there is no entry or no temp path.
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null: a missing key gives CacheItem.empty() and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // Null when the key has no entry, unlike getItem.
        return item != null ? item.status : null;
    }

    /**
     * Reads a map written by save from the app's private file fileName.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The layout is an int count, then per entry its key, file name, status name,
            // downloaded flag and position; it must match save field for field. A count of zero or
            // less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem(in.readUTF());
                // An unknown status name throws IllegalArgumentException, which is not an
                // IOException.
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.position = in.readInt();
                // Temp paths are not stored, so loaded entries have none.
                cache.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return cache;
    }

    void save(Context context, String fileName) throws IOException {
        // The snapshot keeps the count written equal to the entries written while other threads
        // change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                // Every entry needs a non-null status here.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }
}
