/*
 * Entries are CacheItem records: a cached flag, a state, a bare file name and an int value. Every
 * file lives in one directory under java.io.tmpdir, so only names are stored and paths are rebuilt
 * on demand. Setters create missing entries through obtain and report state changes to
 * stateListener after the lock is released. writeTo and readFrom share a fixed binary layout used
 * by the loader, saver and updater services. entries() hands out a snapshot, so writing and
 * merging never iterate the live map.
 */
package com.torvevio.ray.suonolires;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of the audio cache by key (the audio uri). It holds at most capacity entries:
 * adding one more drops the oldest entry and deletes its cached file, which is reported to
 * deleteListener. The members are synchronized because the loader, saver and updater services
 * use maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Receives the key and full path of an evicted entry's file, together with the success result
     * of the delete task.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Shared empty map, never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are public and unsynchronized; each is read once into a local before use, so
     * a concurrent change to null cannot slip in between the null check and the call.
     */
    public DeleteListener deleteListener;
    public AudioCacheManager.StateListener stateListener;

    /**
     * Insertion order, not access order: get does not refresh an entry, and putting an existing
     * key keeps its place, so eviction always drops the entry added earliest.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 2, putting a third key makes the size 3,
                // which is more than 2, so the first key is dropped and its file deleted. With
                // capacity 0, as in EMPTY, every put is dropped at once.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the cached file of a dropped entry; deleteListener is read when the delete finishes.
     */
    private void deleteFile(final String key, CacheItem item) {
        // An entry with no cached file, or with an empty name, has nothing on disk, so no task
        // starts and the listener is not called.
        if (item.cached && item.fileName.length() > 0) {
            final String path = new File(getDirectory(), item.fileName).getPath();
            // The key and path are captured here for the callback, which reports the outcome to
            // whatever deleteListener is set when the delete finishes.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onFinished(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Returns the entry of key, adding a new one when there is none.
     */
    private CacheItem obtain(String key) {
        // Not synchronized itself; every caller already holds the map's lock. A put here can evict
        // another entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Callers call this after leaving the lock, so a listener that calls back into this map does
     * not run while the lock is held.
     */
    private void notifyStateChanged(String key, CacheItem.State state) {
        AudioCacheManager.StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the entry of key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // Unlike the setters, get never adds an entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        // Goes through get, so a missing key gives the state of CacheItem.empty().
        return get(key).state;
    }

    /**
     * Sets the state of key, adding the entry when needed. stateListener hears of real changes only.
     */
    public void setState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared before assigning, so setting the same state twice notifies only once.
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStateChanged(key, state);
        }
    }

    public void setStateWithValue(String key, int value, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
            // The value is stored even when the state is unchanged; only the notification depends
            // on the state.
            item.value = value;
        }
        if (changed) {
            notifyStateChanged(key, state);
        }
    }

    /**
     * Sets whether the file of key is kept in the cache.
     */
    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    public synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    /**
     * True when the entry of key has its file in the cache.
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        // Needs both the flag and a non-empty file name: an entry flagged before setPath gave it a
        // name is not ready.
        return item != null && item.cached && item.fileName.length() > 0;
    }

    /**
     * Returns the path of the file of key, "" when it has none. A key that is not in the map is
     * taken as a file name in the cache directory, which is how the screens look up
     * CacheItem.fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For example, getPath("ab.mp3") with no entry of that key gives the path of ab.mp3 in
        // getDirectory().
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Records path as the file of key. Only its name is kept; the file is in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // getName strips the directory, so /any/dir/x.mp3 is stored as x.mp3, and getPath later
        // resolves that name under getDirectory().
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Returns the path in the cache directory for the file of uri: a name derived from the whole
     * uri, so different uris never share a file, with the uri's file extension.
     */
    public String createPath(String uri) {
        // nameUUIDFromBytes gives a type-3 UUID, built on MD5, so the same uri gives the same name
        // on every run.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Returns the path the download of key is written to before it is complete.
     */
    public String getTempPath(String key) {
        String path = getPath(key);
        // Empty when the key has no file name, so a caller never gets the bare suffix as a path.
        return path.length() > 0 ? path + DownloadTask.TEMP_SUFFIX : "";
    }

    /**
     * The "audio_cache" folder in the app's temporary directory: Android sets java.io.tmpdir to
     * the app's cache directory (Context.getCacheDir) when the app starts.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Copies every entry of other into this map; entries of other replace entries with the same
     * key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under other's lock before this map's lock is taken, so the two
        // maps are never locked at the same time.
        Map<String, CacheItem> entries = other.entries();
        synchronized (this) {
            // putAll goes through put, so merged entries past capacity evict the oldest entries
            // and delete their files. The CacheItem objects are the same instances as in other,
            // and stateListener hears of none of these changes.
            items.putAll(entries);
        }
    }

    synchronized Map<String, CacheItem> entries() {
        // A copy made under the lock, so callers can iterate it while other threads change the
        // map; the CacheItem values are shared, not copied.
        return new LinkedHashMap<>(items);
    }

    /**
     * Writes the entries to file: their count, then key, cached flag, state, file name and value of
     * each.
     */
    void writeTo(File file) throws IOException {
        // Works on the snapshot, so the count written always matches the number of entries that
        // follow.
        Map<String, CacheItem> entries = entries();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF writes modified UTF-8 after a two-byte length, so a string encoding to
                // more than 65535 bytes throws UTFDataFormatException.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                // Stored by enum name, so renaming a State constant makes older files fail in
                // readFrom.
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeInt(item.value);
            }
        } finally {
            // Closing flushes the buffer, so a failed final write surfaces here as an IOException.
            out.close();
        }
    }

    /**
     * Adds the entries written by writeTo.
     */
    void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Entries are added to what the map already holds; a key already present gets the item
            // read from the file.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                try {
                    // valueOf throws IllegalArgumentException for an unknown name; turning it into
                    // an IOException lets callers treat every bad file alike. Entries read before
                    // it stay in the map.
                    item.state = CacheItem.State.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache state in " + file, e);
                }
                item.fileName = in.readUTF();
                item.value = in.readInt();
                // The lock is taken per entry, so other threads can see a partly read map. Each
                // put can also evict the oldest entry once the count exceeds capacity.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }
}
