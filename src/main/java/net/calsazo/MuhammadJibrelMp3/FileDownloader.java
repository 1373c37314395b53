/*
 * Runs downloads as a started service. onStartCommand, on the main thread, records each request in
 * the downloads map and queues it on a single-thread executor; cancel requests only flag the
 * matching entry. Each Download checks its cancelled flag under the service lock before it starts
 * and between reads. It writes the response body to the target file and reports progress for every
 * buffer. When it ends, it removes its map entry, and the service calls stopSelf with the newest
 * start id once the map is empty. The map and the started flags are only touched while holding the
 * service's monitor.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH over HTTP for AudioCacheService, one request at a time on a
 * single worker thread, and reports each step as a local broadcast that echoes FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL
 * request stops a running or queued download of its key and deletes the partial file. The service
 * stops itself when no request is left.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "net.calsazo.MuhammadJibrelMp3.";
    /**
     * Any other action, including none, is taken as a download request.
     */
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String DOWNLOADING_BROADCAST = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String PROGRESS_BROADCAST = BROADCAST_PREFIX + "PROGRESS";
    private static final String DOWNLOADED_BROADCAST = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String CANCELLED_BROADCAST = BROADCAST_PREFIX + "CANCELLED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Used both for connecting and for each read, so a stalled server fails after 30 seconds.
     */
    private static final int TIMEOUT_MILLISECS = 30000;

    /**
     * The requests not yet finished, by key. Guarded by this service, since onStartCommand runs
     * on the main thread and the downloads on the worker.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * The newest start id: stopSelf(lastStartId) is ignored by Android if a later startService has
     * arrived.
     */
    private int lastStartId;
    /**
     * One thread, so requests run one after another in the order they arrived.
     */
    private ExecutorService worker;
    private LocalBroadcastManager localBroadcastManager;

    private final class Download implements Runnable {
        final Intent request;
        final String key;
        /**
         * Guarded by the service. A request cancelled before it started is reported at once.
         */
        boolean started;
        /**
         * Read by the worker between two reads of the response.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.key = request.getStringExtra(EXTRA_FROM_URI);
        }

        @Override
        public void run() {
            // The check and the set share the lock with cancel, so a cancel either sees started
            // and leaves the report to the download, or removes and reports the request itself.
            synchronized (FileDownloader.this) {
                if (cancelled) {
                    return;
                }
                started = true;
            }
            download(this);
            synchronized (FileDownloader.this) {
                // Removing under the lock and checking for idle together stops the service only
                // after the last download has finished.
                downloads.remove(key);
                stopIfIdle();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
            // The URL is the key for both downloads and cancels.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(key, intent);
            } else {
                Download download = new Download(intent);
                // A second request for the same key replaces the first in the map, while both stay
                // queued on the worker.
                downloads.put(key, download);
                worker.execute(download);
            }
            // A cancel for an unknown key with nothing else running stops the service right away.
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and discards queued ones, which then send no broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Called with the lock held. A running download notices the flag itself, deletes its partial
     * file and reports CANCELLED. With no request for the key (e.g. a DOWNLOADING status kept from
     * an earlier run) CANCELLED is still sent, so the cache leaves that status.
     */
    private void cancel(String key, Intent cancelIntent) {
        Download download = downloads.get(key);
        if (download == null) {
            // The cancel intent's own extras are echoed, so receivers can still match the key.
            localBroadcastManager.sendBroadcast(createBroadcast(CANCELLED_BROADCAST, cancelIntent));
        } else {
            download.cancelled = true;
            // A request that has not started is reported here; when the worker reaches it, run
            // sees cancelled and returns without reporting again.
            if (!download.started) {
                downloads.remove(key);
                localBroadcastManager.sendBroadcast(createBroadcast(CANCELLED_BROADCAST, download.request));
            }
        }
    }

    /**
     * Called with the lock held. stopSelf(startId) does nothing once a newer request has come in.
     */
    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Runs on the worker thread.
     */
    private void download(Download download) {
        Intent request = download.request;
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // DOWNLOADING is sent before connecting, so the status changes even if the connection then
        // fails.
        localBroadcastManager.sendBroadcast(createBroadcast(DOWNLOADING_BROADCAST, request));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.key).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // Example: 404 / 100 is 4, so it is reported as an error; 200 and 206 give 2 and
            // continue. Redirects that HttpURLConnection does not follow also land here.
            if (responseCode / 100 != 2) {
                sendError(request, getString(R.string.download_error_http, responseCode));
                return;
            }
            // e.g. "text/html; charset=utf-8" is refused as "text/html"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the part before ";" is compared, ignoring case, against each unacceptable
                // type.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        sendError(request, getString(R.string.download_error_type, mimeType));
                        return;
                    }
                }
            }

            // 0 when the server does not tell the size
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long doneBytes = 0;
            // A first progress of 0 bytes lets the screens show the download before data arrives.
            sendProgress(request, doneBytes, totalBytes);

            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect once the
                    // current read returns, which can take up to the read timeout.
                    while (!download.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        doneBytes += count;
                        sendProgress(request, doneBytes, totalBytes);
                    }
                } finally {
                    // Both streams are closed even when a read or write throws; the IOException
                    // then reaches the handler below.
                    out.close();
                }
            } finally {
                in.close();
            }

            if (download.cancelled) {
                // A cancelled download deletes its partial file before CANCELLED is sent.
                file.delete();
                localBroadcastManager.sendBroadcast(createBroadcast(CANCELLED_BROADCAST, request));
            } else {
                Intent intent = createBroadcast(DOWNLOADED_BROADCAST, request);
                // Autoplay flag and intent are forwarded only on success, for the cache to start
                // playback.
                intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (IOException e) {
            // Any I/O failure removes the partial file; a failure after a cancel is reported as
            // CANCELLED, not as ERROR.
            file.delete();
            if (download.cancelled) {
                localBroadcastManager.sendBroadcast(createBroadcast(CANCELLED_BROADCAST, request));
            } else {
                sendError(request, e.getLocalizedMessage());
            }
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including the early returns for HTTP status and
                // content type.
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Every broadcast carries the three identifying extras of its request.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    /**
     * Sent once per buffer read, up to 16 KiB each, so a 1 MiB file gives at least 64 PROGRESS
     * broadcasts after the initial one.
     */
    private void sendProgress(Intent request, long doneBytes, long totalBytes) {
        Intent intent = createBroadcast(PROGRESS_BROADCAST, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With a null message the screens show just the ERROR status.
     */
    private void sendError(Intent request, String message) {
        Intent intent = createBroadcast(ERROR_BROADCAST, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
