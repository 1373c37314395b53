/*
 * Turns a saved cache file into a live map that the rest of the app fetches by file name.
 * IntentService runs onHandleIntent on one worker thread, so requests are read in order and never
 * at the same time. Because registration comes before the broadcast, AudioCacheService.getCache
 * already returns the map when a receiver hears LOADED.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files directory into a new AudioCacheMap, one intent at
 * a time, and registers the map under the file's name with AudioCacheService.registerCache before
 * it broadcasts LOADED. A missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Every
 * broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.calsazo.MuhammadJibrelMp3.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheLoader.broadcast.";
    private static final String LOADED_BROADCAST = BROADCAST_PREFIX + "LOADED";
    private static final String FILE_NOT_FOUND_BROADCAST = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * The same string as AudioCacheSaver's EXTRA_FILENAME; receivers tell the two apart by the
     * action.
     */
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * No-arg constructor needed by Android to instantiate services
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // registerCache is reached only when read succeeds, so a failed load leaves any
            // earlier registration under the name untouched.
            AudioCacheService.registerCache(filename, read(this, filename));
            action = LOADED_BROADCAST;
        } catch (FileNotFoundException e) {
            action = FILE_NOT_FOUND_BROADCAST;
        } catch (IOException e) {
            action = ERROR_BROADCAST;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Passed back as sent, false when absent, so the receiver decides what to do with the
        // loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the private cache file filename into a new map, which has no listeners yet. Throws
     * FileNotFoundException when there is no such file. AudioCacheUpdater reads with it too.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, and it reaches the caller
        // unchanged.
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            // A truncated file makes readFrom throw EOFException, an IOException, and the finally
            // block still closes the stream.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.readFrom(in);
            return cache;
        } finally {
            in.close();
        }
    }
}
