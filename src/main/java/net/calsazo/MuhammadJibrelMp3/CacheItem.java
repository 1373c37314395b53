/*
 * Holds the per-track record of the download cache: its key, its kept flag, its state, a stored
 * position and a file path. CacheState supplies each state's display label through a resource id.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;

/**
 * One entry of the download cache (AudioCacheMap). Entries are keyed by the track's file URL, and
 * fileName holds that key, so AudioCacheService.getFilePath(fileName) finds the downloaded file.
 */
public class CacheItem {

    /**
     * What the cache knows of a track: its download and its playback. The cache file and the
     * STATUS_CHANGE broadcast carry the constant's name, so the names must not change.
     */
    public enum CacheState {
        /**
         * A label id of 0 marks a state that has no text.
         */
        NONE(0),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(0),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        STOPPED(0),
        PAUSED(R.string.cache_state_paused);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for the state. NONE, READY and STOPPED have none and give "": the screens
         * show no status for them.
         */
        public String getLabel(Context context) {
            // Each call resolves the string again, so the label follows the context's current
            // locale.
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    /**
     * Set once the file is downloaded and kept in the cache; cleared when it is deleted or gone.
     */
    public boolean keep;
    public String fileName;
    /**
     * Every new item starts in NONE, whose label is "".
     */
    public CacheState state = CacheState.NONE;

    /**
     * Playback position in ms, -1 while none is stored.
     */
    int progress = -1;
    /**
     * Where the download of the key is (or will be) stored, "" while there is none.
     */
    String filePath = "";

    /**
     * Package-private, so items outside the package come from empty() or from the cache.
     */
    CacheItem(String key) {
        this.fileName = key;
    }

    /**
     * An item for no key: not kept, no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
