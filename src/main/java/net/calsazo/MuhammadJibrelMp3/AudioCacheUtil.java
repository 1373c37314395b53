/*
 * Static lookups of shared state: whether the system lets the app use data now, and where the
 * finished download for a key is. They rely on the Context from NetworkPolicy.init and on the map
 * registered under the cache file name.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.File;

/**
 * A check AudioCacheService makes before it downloads a file, and the lookup of a finished download
 * for the services that use the file.
 */
public final class AudioCacheUtil {

    // the cache file every screen switches AudioCacheService to
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private AudioCacheUtil() {
    }

    /**
     * False only when the user has restricted the app's data use (Data Saver on Android 7 and
     * later, with the app not exempted).
     */
    public static boolean isNetworkAllowed() {
        // getRestrictBackgroundStatus exists only from Android 7 (API 24), so older systems always
        // allow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) NetworkPolicy.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // WHITELISTED and DISABLED both allow; only ENABLED blocks.
        return manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * The file the download cache holds for the key, or null. Like the cache screens, a file counts
     * only while it is flagged as kept and still exists. AudioService plays from it and
     * SetRingtoneService copies it.
     */
    public static String getCachedFile(String key) {
        // null until a map is registered under this name, and then every lookup returns null.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.hasFile(key)) {
            String path = cache.getFilePath(key);
            // The map can still list a file that has been removed from disk, hence the check.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }
}
