/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the held
 * playlist with tracks from string-array resources, and SAVE writes the held playlist back. The
 * resulting playlist is kept in a static field shared by every instance. Each status change goes
 * through setStatus, which also persists it in shared preferences so the static is* queries can
 * read it from any context. CANCEL is acted on in onStartCommand, not in the queue.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audioplayer_1586640199_3310ef3453_PlaylistManager extends IntentService {

    /**
     * Actions this service accepts; each starts with the string getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions that report outcomes; they also start with the getActionPrefix
     * string.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; unlike the action names these lack the class-specific segment, so they do not
     * start with getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file and key under which setStatus persists the status name; getStatus
     * reads the same pair.
     */
    private static final String PREFERENCES_NAME = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Max age LOAD uses when the intent has no max-age extra: one day. A value of zero or less
     * turns off the age check in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Last playlist loaded or expanded. Because it is static, it outlives a service instance and
     * is what getPlaylist returns. EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it to report a
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the latest status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1586640199_3310ef3453_PlaylistManager() {
        super("Audioplayer_1586640199_3310ef3453_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD for the given file,
     * regardless of the age of the saved playlist.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String playlistFilename) {
        // A max age of 0 fails the maxAgeMilliSeconds > 0 test in loadPlaylist, which is how the
        // age is ignored.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586640199_3310ef3453_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix of all actions and broadcasts for this service.
     */
    public static String getActionPrefix() {
        return "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640199_3310ef3453.PlaylistManager.";
    }

    /**
     * Reads the file with a new loader, stored in the field so a CANCEL can mark it. Returns a
     * built playlist only when the load neither failed nor was cancelled and the data is fresh;
     * otherwise returns null, with the status saying why. A cancelled load leaves the status
     * unchanged here, and onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
        long now;

        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // If the loader was neither cancelled nor failed, process the data just received.
                    long age = now - this.loader.timestamp;
                    // Age test: with now 10,000, a saved timestamp of 5,000 and a max age of
                    // 3,000, age is 5,000 > 3,000, so the status is STALE and null is returned. A
                    // negative age, from a timestamp in the future, is also treated as stale.
                    if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist
                        // with setPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static, so callers can query the status without the service instance; it returns UNKNOWN
     * when nothing has been saved yet. The stored string is written from an enum name by
     * saveStatus, which is what valueOf needs.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same file that saveStatus writes.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status name tells the receiver which step failed; the filename and id extras are added
     * only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Saves the status in a shared preference.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the new status is stored before the caller continues
        // and a later getStatus from another component sees it.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the playlist held by this service, so other components can ask for it.
     */
    static void setPlaylist(Playlist playlist) {
        Audioplayer_1586640199_3310ef3453_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage. Otherwise it wraps the playlist in a loader and saves it, ending either in SAVED
     * plus the saved broadcast or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // With the field assigned, a CANCEL arriving now targets this saving loader, while
        // onDestroy skips it because the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Every status change passes through here, which keeps the field and the persisted copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        // These read the persisted status, not the field. EXPANDING counts as loading here and as
        // saving in isSaving.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this app's process; it is created here so
        // every broadcast path can use it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is in progress, which is
        // left to finish. A running or pending expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistFilename;
        String playlistId;

        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoading reports true during the read. With no max-age
            // extra, the limit is one day.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the request with ERROR_LOADING before any file
                // access.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSeconds);

                // Cancellation is checked after loading and wins over any result: a playlist built
                // just before a CANCEL is neither stored with setPlaylist nor broadcast.
                if (this.cancelled
                        || this.loader != null && this.loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver calling getPlaylist gets this one.
                        Audioplayer_1586640199_3310ef3453_PlaylistManager.setPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // The not-loaded broadcast carries the status loadPlaylist left, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so the receiver can tell these cases
                    // apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the held playlist's id, title and metadata
                // plus tracks from four string arrays whose resource ids come in the extras. With
                // no held playlist, it reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist fromPlaylist = Audioplayer_1586640199_3310ef3453_PlaylistManager.loadedPlaylist;
                if (fromPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = fromPlaylist.id;
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag extra. An empty filename turns it off,
                // while a null filename reaches savePlaylist and yields ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(playlistFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                } else if (fromPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in expander before tracks are added, so a CANCEL
                        // or onDestroy during addTracks or build can cancel it.
                        this.expander = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = fromPlaylist.description;
                            builder.author = fromPlaylist.author;
                            builder.artwork = fromPlaylist.artwork;
                            builder.type = fromPlaylist.type;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a later SAVE or EXPAND starts from the
                        // expanded list.
                        Audioplayer_1586640199_3310ef3453_PlaylistManager.setPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is held; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1586640199_3310ef3453_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation may not work, because this cancel action may be queued behind a load or save action,
                // but it will be done in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so
        // CANCEL takes effect at once. It sets the flag, marks the current loader cancelled,
        // cancels the builder and stops the service.
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }

        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
