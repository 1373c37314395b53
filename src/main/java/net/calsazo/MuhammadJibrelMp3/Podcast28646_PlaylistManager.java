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
 * Background worker that loads, expands and saves the current playlist one intent at a time. It
 * reports results as local broadcasts and persists each status change to shared preferences.
 */
public class Podcast28646_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.calsazo.MuhammadJibrelMp3.Podcast28646.";

	private static final String EXTRA_PREFIX = "net.calsazo.MuhammadJibrelMp3.";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "PlaylistManager.broadcast.";
    private static final String PLAYLIST_LOADED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_PLAYLISTMANAGER_PREFIX =
            ACTION_PREFIX + "PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PLAYLISTMANAGER_PREFIX + "LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PLAYLISTMANAGER_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PLAYLISTMANAGER_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PLAYLISTMANAGER_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PlaylistManager.extra." + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
		    EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * File name of the private preferences that hold the persisted status; readStatus() and
     * writeStatus() must both use it.
     */
    private static final String SHARED_PREFERENCES_NAME = "net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance; it is read and replaced from any
     * thread without synchronisation.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand() and
     * onDestroy() read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader = null;

    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;

    /**
     * No-arg constructor needed by Android to instantiate services
     */
    public Podcast28646_PlaylistManager() {
        super("Podcast28646_PlaylistManager");
    }

    /**
     * Helper to create load playlist intent
     *
     * @param context
     * @param filename name of file to load
     * @return Intent to request playlist load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28646_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a stored playlist of any age, unlike the one-day default used
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns the prefix shared by every action and broadcast name above, ACTION_PREFIX +
	 * "PlaylistManager.", so a receiver can recognise them all by prefix. Extras use EXTRA_PREFIX,
	 * which lacks "Podcast28646.", so they do not share it.
	 */
	public static String getActionPrefix () {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
     * Load playlist from filesystem
     *
     * @param filename name of file to load
     * @param maxAge   maximum age of loaded playlist, or 0 if any
     *                 age is OK
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Taken before opening, so time spent opening the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On a cancelled open no status is set here and null is returned, so the caller's
                // LOADING status stays.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Only return playlist if not stale
                    long dataAge = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less accepts any age. Otherwise the timestamp must not be
                    // in the future and must be at most maxAge old. Example: maxAge 86400000 and a
                    // file written 2 hours ago gives dataAge 7200000, which is accepted.
                    if((maxAge <= 0L) || ((dataAge >= 0L) && (dataAge <= maxAge))) {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Stored playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException exception) {
                // If no playlist file, we'll end up with playlist == null
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read this service's preferences and return saved playlist status
     *
     * @param context context with preferences to reference
     * @return current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if((sharedPreferences != null) && (sharedPreferences.contains(STATUS_KEY))) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name, so renaming a constant breaks reading a status saved under the old name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        // Receivers' intent filters must list CATEGORY_DEFAULT, because every category on an
        // intent must appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send intent broadcast describing error status. Either filename or playlistID
     * may be provided.
     *
     * @param filename   optional filename involved in error
     * @param playlistId optional playlistID involved in error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Write playlist status for retrieval by readStatus(). It's a blocking
     * call!
     *
     * @param status playlist status to write
     */
    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit() writes synchronously on the calling thread, so readStatus() sees the
                // new status as soon as setStatus() returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Replace current playlist
     *
     * @param playlist new playlist to set as current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;

    }

    /**
     * Save playlist to filesystem
     *
     * @param playlist playlist to write
     * @param filename name of file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected before touching the file
        // system; the error broadcast carries the filename only when it is not null.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            // Invalid args to save playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(IOException exception) {
                exception.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is what broadcastError() and the not-loaded broadcast report, and the persisted
     * copy is what the static helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist status so that readStatus() can retrieve it
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Return the current playlist
     *
     * @return current playlist, or null if no current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the PlaylistManager is currently expanding a playlist
     *
     * @return true if a playlist is currently expanding, false otherwise
     *
     * @param context
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so they work from any
        // context without a reference to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the PlaylistManager is currently loading or
     * expanding a playlist
     *
     * @param context
     * @return true if a playlist is currently loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether the PlaylistManager is currently saving or
     * expanding a playlist
     *
     * @param context
     * @return true if a playlist is currently saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Reset playlist loader state if stopped without completing the operation
        if((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((playlistExpander != null) && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set before any checks so isLoadingOrExpanding() reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if((filename == null) || "".equals(filename)) {
                    // Null or blank filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancellation signals counts, including one still set on the
                // expander from an earlier expand request.
                if(!cancelled && (playlistLoader == null ||
                        !playlistLoader.isCancelled()) && (playlistExpander == null ||
                        !playlistExpander.isCancelled())) {
                    if(playlist != null) {
                        if(playlist != null) {
                            // Broadcast that playlist has been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replace current playlist
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Sent only after setCurrentPlaylist(), so a receiver calling
                            // getCurrentPlaylist() gets the new playlist.
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that playlist has not been loaded
                        Intent broadcastIntent = new Intent();
                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Notify that current playlist not loaded
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cancelled while busy
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Current playlist has been loaded, so we should just expand it
                setStatus(PlaylistStatus.EXPANDING);

                // Work on the playlist that is current when expanding starts
                final Playlist sourcePlaylist = currentPlaylist;
                String currentPlaylistId;
                Playlist playlist = null;
                Resources resources;
                int playlistFilesResId = 0;
                int playlistTitlesResId = 0;
                int playlistDescriptionsResId = 0;
                int playlistTrackTypesResId = 0;
                boolean saveAfterExpanding = false;

                // Current playlist is required to expand
                if(sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    currentPlaylistId = sourcePlaylist.id;
                }

                // All four IDs must name string-array resources. A missing extra yields 0, for
                // which getStringArray throws Resources.NotFoundException. The arrays are passed
                // to addTracks in matching order.
                playlistFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                playlistTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                playlistTrackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename is not equal to "", so the save flag is still read;
                // savePlaylist() then rejects the null name with ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If filename is blank ignore it.
                // If filename isn't blank and saveAfterExpanding
                // isn't specified, default to false
                if("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    // Filename is not blank
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before this point skips building and ends the request.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if(sourcePlaylist != null) {
                    // Current playlist provided
                    resources = getResources();
                    if(resources != null) {
                        // Id and title come from the source playlist through the constructor;
                        // type, description, author and artwork are copied below.
                        playlistExpander =
                                new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if(playlistExpander != null) {
                            // Expand file names, titles, descriptions and track types
                            final String[] fileNames =
                                    resources.getStringArray(playlistFilesResId);
                            final String[] titles =
                                    resources.getStringArray(playlistTitlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(playlistTrackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.type = sourcePlaylist.type;
                            builder.description = sourcePlaylist.description;
                            builder.author = sourcePlaylist.author;
                            builder.artwork = sourcePlaylist.artwork;
                            playlist = builder.addTracks(fileNames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Expansion cancelled while in progress
                if((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the newly built playlist, not the source one.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        // Broadcast that playlist has been expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replace current playlist
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Only save if requested and a non-blank name is provided
                    if(saveAfterExpanding) {
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again and reports ERROR_SAVING when there is no
                // current playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand() runs on the main thread as soon as an intent arrives, while
     * onHandleIntent() may still be busy on the worker thread. That is why cancellation is flagged
     * here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Terminate this service if we've been asked to cancel
        if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            // Reset playlist loader state if stopped without completing the operation
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start ID stops the service even with intents still queued; the
            // running onHandleIntent() call is stopped only through the flags above.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
