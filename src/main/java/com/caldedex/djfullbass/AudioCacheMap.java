/*
 * Keeps cached audio items in an access-ordered LinkedHashMap capped at a capacity. Each get or
 * put moves an item to the newest end, and overflow evicts the oldest item and deletes its
 * downloaded file. Most accessors lock the instance, and getters that call get also refresh a
 * key's recency. Status changes go to a status listener and deletions to a delete listener, both
 * read through volatile fields. read and write move the whole map to and from a JSON array in
 * private storage in eldest-first order, so a saved map reloads with the same recency order.
 */
package com.caldedex.djfullbass;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, keyed by the URL they come from, with the most recently used last. It
 * holds at most its capacity of items: dropping the eldest deletes its downloaded file and reports
 * that to the {@link #deleteListener}. Each status change goes to the {@link #cacheStatusListener}.
 * The map is read from and written to a JSON file in the app's private files.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean success);
    }

    /** A map that stands for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied to a local before the null check, so another
     * thread can replace or clear them without a call landing on null.
     */
    volatile DeleteListener deleteListener;
    volatile CacheEventListener.CacheStatusListener cacheStatusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, makes iteration follow access order: get and put move a key to
        // the end, so the first entry is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put, and eviction starts only once the size passes
                // capacity. For example, with capacity 2 the third distinct key evicts the eldest.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        final File file = new File(item.path);
        // Only downloaded items with a non-empty path whose file still exists are deleted, and
        // only then is the listener told, along with the result of the delete.
        if (item.downloaded && item.path.length() > 0 && file.exists()) {
            final boolean success = file.delete();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, item.path, success);
            }
        }
    }

    /**
     * Returns the item of the key, adding one titled after the key's last segment when there is
     * none.
     */
    private CacheItem obtain(String key) {
        // get also marks the key most recently used. A new item goes in at the newest end and may
        // evict the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            final String segment = Uri.parse(key).getLastPathSegment();
            item.title = (segment != null) ? segment : key;
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        // Setting the same status twice fires no event.
        if (item.status != status) {
            item.status = status;
            final CacheEventListener.CacheStatusListener listener = cacheStatusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setItemProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is written even when the status is unchanged; only a status change notifies the
     * listener.
     */
    synchronized void updateItem(String key, int progress, CacheItem.Status status) {
        final CacheItem item = obtain(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    synchronized void setItemStatus(String key, CacheItem.Status status) {
        changeStatus(key, obtain(key), status);
    }

    synchronized void setItemFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    synchronized CacheItem.Status getItemStatus(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.status : null;
    }

    /**
     * Returns the stored object itself, so its fields can be read or changed outside this map's
     * lock.
     */
    synchronized CacheItem getCacheItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * containsKey, unlike the getters here, leaves the access order untouched.
     */
    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A missing key gives an empty string here and in getItemTitle, never null.
     */
    synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    synchronized String getItemTitle(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.title : "";
    }

    /**
     * The music folder of shared storage.
     */
    String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Returns a path in the cache directory, named after the key's last segment, that neither an
     * existing file nor another item uses.
     */
    synchronized String generateFilePath(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // For example, the segment My Song.mp3 becomes My_Song.mp3, and a missing or empty segment
        // becomes audio.
        final String name = (segment != null && segment.length() > 0)
                ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        // dot > 0 keeps a leading dot inside the base, so .cache has no extension and its variants
        // are .cache-1, .cache-2.
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getCacheDirectory(), name).getPath();
        // Counts up until a free name turns up: if My_Song.mp3 exists on disk or belongs to
        // another key, it tries My_Song-1.mp3, then My_Song-2.mp3. The key's own current path does
        // not count as taken.
        for (int n = 1; new File(path).exists() || isPathTaken(key, path); n++) {
            path = new File(getCacheDirectory(), base + "-" + n + extension).getPath();
        }
        return path;
    }

    private boolean isPathTaken(String key, String path) {
        // Iterating entrySet does not change the access order; the caller already holds the lock.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in copies of the other map's items whose keys this map lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this one, so no thread
        // holds both locks at once and two maps merging into each other cannot block each other.
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Keys already here keep their own item. New ones go to the newest end in the
                // other map's order and can evict this map's eldest, deleting its file.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        // A fresh item keeps the two maps from sharing one mutable CacheItem.
        final CacheItem copy = new CacheItem();
        copy.title = item.title;
        copy.path = item.path;
        copy.progress = item.progress;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        return copy;
    }

    /**
     * Reads a map from the named file in the app's private files. A missing file throws
     * FileNotFoundException, a malformed one IOException.
     */
    static AudioCacheMap read(Context context, String filename, int capacity) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, and it passes through
        // unchanged because only JSON and argument errors are wrapped below.
        try (InputStream in = context.openFileInput(filename)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The whole file is buffered, then decoded as UTF-8 to match how write encodes it.
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // This map has no delete listener, yet its puts still go through removeEldestEntry. A
            // file with more entries than the capacity therefore drops its eldest entries while
            // loading and deletes their downloaded files.
            final AudioCacheMap map = new AudioCacheMap(capacity, null);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.title = json.getString("title");
                item.path = json.getString("path");
                item.progress = json.getInt("progress");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // turned into an IOException like a JSON error.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                // Entries arrive eldest first, so putting them in file order rebuilds the saved
                // recency order.
                map.items.put(json.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed cache file " + filename, e);
        }
    }

    /**
     * Writes the map to the named file in the app's private files, eldest item first.
     */
    synchronized void write(Context context, String filename) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // entrySet iteration runs from eldest to newest and does not change the access order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("title", item.title)
                        .put("path", item.path)
                        .put("progress", item.progress)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
