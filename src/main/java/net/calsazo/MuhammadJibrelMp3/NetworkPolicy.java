/*
 * Answers two questions for the download cache from a statically held application Context. It
 * reports whether a network is connected and whether the private files directory has any usable
 * space. init must run once before either check, since both read the static field.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the connection and the storage allow the download cache to do. The screens ask from their
 * cache refresh tasks, off the main thread, so the checks take no Context: they use the
 * application Context that init stores.
 */
public final class NetworkPolicy {

    /**
     * The application Context, set by init. AudioCacheMap (its cache directory) and AudioCacheUtil
     * use it too.
     */
    static Context context;

    private NetworkPolicy() {
    }

    /**
     * Called by AndromoActivity.onCreate, so it runs before any screen uses the cache.
     */
    public static void init(Context context) {
        // Keeping the application Context instead of the caller's avoids holding an activity after
        // it is destroyed.
        NetworkPolicy.context = context.getApplicationContext();
    }

    /**
     * Queued downloads may start while any network is connected.
     */
    public static boolean canQueueDownloads() {
        NetworkInfo network = getActiveNetwork();
        // No active network gives null, which counts as not connected. Any connected network type
        // passes.
        return network != null && network.isConnected();
    }

    /**
     * Downloads are stored in the app's private files directory (AudioCacheMap.getCacheDirectory),
     * so they can be made while its storage has room.
     */
    public static boolean isStorageAvailable() {
        // Any free byte counts as room; the size of the download is not compared.
        return context.getFilesDir().getUsableSpace() > 0;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
