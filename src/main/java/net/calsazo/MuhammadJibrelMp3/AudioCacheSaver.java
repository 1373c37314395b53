/*
 * Persists a registered cache map to disk on a single worker thread, one request after another.
 * onStartCommand runs on the main thread for every start and puts the service in the foreground
 * before the request is queued. onHandleIntent then looks the map up by name, writes it, and
 * reports through a local broadcast that carries the file name. AudioCacheUpdater shares the
 * static write and createNotification, so both services write the same format and show the same
 * kind of notification.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private cache
 * file, one intent at a time, and broadcasts SAVED, or ERROR when the write fails, or CANCELLED
 * when no map is registered under the name. AudioCacheService starts it as a foreground service,
 * so every request first puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "net.calsazo.MuhammadJibrelMp3.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheSaver.broadcast.";
    private static final String SAVED_BROADCAST = BROADCAST_PREFIX + "SAVED";
    private static final String CANCELLED_BROADCAST = BROADCAST_PREFIX + "CANCELLED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * AudioCacheService's channel: it starts the saver and the updater, and has made it already.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * No-arg constructor needed by Android to instantiate services
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call needs its own startForeground, within seconds.
        startForeground(R.id.audio_cache_saver_notification,
                createNotification(this, R.string.cache_notification_saving));
        // super queues the intent for onHandleIntent on the worker thread and supplies the return
        // value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action;
        // The map may not be registered yet, or at all; nothing is written then, so the file on
        // disk keeps its last saved contents.
        if (cache == null) {
            action = CANCELLED_BROADCAST;
        } else {
            try {
                write(this, filename, cache);
                action = SAVED_BROADCAST;
            } catch (IOException e) {
                action = ERROR_BROADCAST;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Replaces the private cache file filename with the map. AudioCacheUpdater writes with it too.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any existing file from the start rather than appending to it.
        OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // writeTo holds the map's lock while it serializes, so the written entries form one
            // consistent snapshot.
            cache.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * A quiet ongoing notification on AudioCacheService's channel. textId names the work, e.g.
     * R.string.cache_notification_saving.
     */
    static Notification createNotification(Context context, int textId) {
        // setShowWhen(false) hides the timestamp, and setOngoing(true) keeps the user from swiping
        // the notification away while the service runs.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
