/*
 * Finishes a download's bookkeeping off the main thread. It makes sure a map is registered for the
 * named cache file, marks the key as a kept, downloaded file at the given path, and saves the
 * whole map. Each request is handled in turn on the IntentService worker thread. The broadcast
 * carries the request's autoplay extras back unchanged, so the receiver can start playback once
 * the entry is on disk.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has in use: the entry gets the path, the kept flag and
 * the DOWNLOADED status in that file's registered map (loaded and registered first when there is
 * none), and the map is written back. The outcome is broadcast as SAVED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground service, so every request first puts it in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "net.calsazo.MuhammadJibrelMp3.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String SAVED_BROADCAST = BROADCAST_PREFIX + "SAVED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /**
     * No-arg constructor needed by Android to instantiate services
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call needs its own startForeground, within seconds.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.createNotification(this, R.string.cache_notification_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // A file that exists but cannot be read throws past this catch to the outer
                    // one, so nothing is registered and ERROR is sent.
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The file is new: the download is its first entry.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Registering the loaded map lets later requests for the same file reuse it
                // instead of reading the file again.
                AudioCacheService.registerCache(filename, cache);
            }
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            // The status is set last, so a status listener already sees the path and the kept flag
            // when it is told DOWNLOADED.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, not just this entry.
            AudioCacheSaver.write(this, filename, cache);
            action = SAVED_BROADCAST;
        } catch (IOException e) {
            action = ERROR_BROADCAST;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // May be null when the request had none; it is put back as it came.
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
