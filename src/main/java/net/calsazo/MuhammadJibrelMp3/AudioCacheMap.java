/*
 * A size-bounded, access-ordered record of downloads, shared across threads under the map's own
 * monitor. Every get moves an entry to the most recent end, so lookups keep entries alive as well
 * as writes do; isCached does not. Eviction happens inside put, which can delete a file from disk
 * and call deleteListener while the lock is held, whereas statusListener is called only after the
 * lock is released. writeTo and readFrom keep the recency order across a save and a load.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache behind AudioCacheService: a CacheItem per key (a track's file URL) with its
 * status, kept flag, playback progress in ms and file path. Setting a different status tells
 * statusListener. At most capacity entries are kept: past that the least recently used one is
 * dropped and its file deleted, and deleteListener is told the outcome.
 *
 * The screens' refresh tasks, AudioCacheSaver and AudioCacheUpdater use a map from their own
 * threads, so every access is synchronized on the map.
 *
 * Cache file format (AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, through readFrom and
 * writeTo), DataOutputStream: int entry count, then per entry, least recently used first: UTF key,
 * UTF state name, boolean keep, int progress (ms), UTF file path.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing: with a capacity of 0 every entry is dropped as it is added.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Downloads go to this folder of the app's private files directory.
     */
    private static final String DIRECTORY_NAME = "audio_cache";

    public AudioCacheApi.CacheStatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put: with capacity 2, adding a third key makes size() 3, so
                // the eldest entry is removed and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                // The entry leaves the map even when its file cannot be deleted; deleteListener
                // then gets success false.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        // An entry with no path, or whose file is already gone, is dropped silently:
        // deleteListener hears only about files that existed.
        if (item.filePath.length() > 0) {
            File file = new File(item.filePath);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(item.fileName, item.filePath, success);
                }
            }
        }
    }

    /**
     * The key's entry, added when missing. Called with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // This put can evict the least recently used entry, running deleteFile and
            // deleteListener on this thread with the lock held.
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // Reading an entry counts as a use and moves it to the most recent end.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change notifies: setting DOWNLOADED twice calls the listener once.
            changed = item.state != state;
            item.state = state;
        }
        // The listener is called outside the lock; it broadcasts and may read the map again.
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int ms) {
        obtain(key).progress = ms;
    }

    public void setProgressAndStatus(String key, int ms, CacheItem.CacheState state) {
        // The two steps take the lock separately, so another thread can see the new progress
        // before the new status.
        setProgress(key, ms);
        setStatus(key, state);
    }

    /**
     * True while the key's download is recorded as kept: from DOWNLOADED until it is deleted. A
     * download still running does not count.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized boolean isCached(String key) {
        // containsKey does not count as a use, so this check leaves the recency order alone.
        return items.containsKey(key);
    }

    /**
     * The file recorded for the key, "" when none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The same name for the same key, e.g. ".../audio_cache/5e1f2a3b_1.wav" for
     * "http://localhost:8765/audio/1.wav", so a new download of a key replaces its old file.
     */
    public String createTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // song.mp3" is stored as "<hex>_my_song.mp3".
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Found through the application Context that NetworkPolicy.init stores; every screen calls it
     * in onCreate, before it can ask AudioCacheService for a download.
     */
    public String getCacheDirectory() {
        // Only builds the path; the folder itself is not created here.
        return new File(NetworkPolicy.context.getFilesDir(), DIRECTORY_NAME).getPath();
    }

    public synchronized void setFlag(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    /**
     * The key's entry itself, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The entry is returned, not a copy, so its fields are the live ones the map holds.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The key of the entry whose fileName is given (the entries' fileName is their key), or "".
     */
    public synchronized String getKey(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.fileName : "";
    }

    /**
     * Copies the other map's entries into this one. Where both have a key, what the other map
     * records wins: its status unless NONE, its progress unless -1, its file path unless empty;
     * the kept flag stays set if either has it. Only AudioCacheService calls it, on the main
     * thread.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Both monitors are held for the whole copy, so neither map changes while the loop runs.
        synchronized (other) {
            synchronized (this) {
                for (CacheItem from : other.items.values()) {
                    // obtain can evict entries from this map when the merged total passes its
                    // capacity.
                    CacheItem item = obtain(from.fileName);
                    if (from.state != CacheItem.CacheState.NONE) {
                        item.state = from.state;
                    }
                    // Example: this map has 5000 ms and the other -1, so 5000 stays; had the other
                    // 7000, 7000 would win.
                    if (from.progress != -1) {
                        item.progress = from.progress;
                    }
                    if (from.filePath.length() > 0) {
                        item.filePath = from.filePath;
                    }
                    // A merge never clears keep.
                    item.keep = item.keep || from.keep;
                }
            }
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Iteration runs least recently used first, the same order in which readFrom re-inserts
        // the entries.
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.keep);
            data.writeInt(item.progress);
            data.writeUTF(item.filePath);
        }
        data.flush();
    }

    synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            // Re-inserting in file order restores the saved recency; entries beyond capacity are
            // evicted as they load, oldest first.
            CacheItem item = obtain(data.readUTF());
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.keep = data.readBoolean();
            item.progress = data.readInt();
            item.filePath = data.readUTF();
        }
    }
}
