package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * A check AudioCacheService makes before it downloads or deletes a cached file.
 */
public final class AudioCacheUtil {

    private AudioCacheUtil() {
    }

    /**
     * False only when the user has restricted the app's data use (Data Saver on Android 7 and
     * later, with the app not exempted). It does not depend on a connection, so deleting a cached
     * file, which AudioCacheService gates with it too, works offline.
     */
    public static boolean isNetworkAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) NetworkPolicy.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
