/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a path by the intent action:
 * load goes through loadPlaylist, expand builds a new playlist from string-array resources, and
 * save goes through savePlaylist. Each path sets a PlaylistStatus before its broadcast, and that
 * status is also written to shared preferences so the static helpers can read it without a service
 * instance. The resulting playlist is kept in a static field shared by the process, so an expand
 * or save request needs a playlist that was loaded or set earlier. Cancel intents are caught in
 * onStartCommand on the main thread, and the loader or builder in use is stopped through volatile
 * fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586640441_91528feded_PlaylistManager extends IntentService {

    /************************************************************************/

    private static final String ACTION_PREFIX = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640441_91528feded.PlaylistManager.";

    /**
     * Names the preferences file that holds the single "STATUS" key written by setStatus and read
     * by getStatus, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640441_91528feded.PlaylistManager";

    /**
     * Every outgoing broadcast carries this category, and an intent with categories only matches
     * filters that list all of them, so receivers' filters must include CATEGORY_DEFAULT.
     */
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;

    // Extra parameters

    private static final String EXTRA_FILES_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource-id extras name the string arrays read in ACTION_EXPAND; they are passed
     * together to addTracks.
     */
    private static final String EXTRA_TITLES_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum age in milliseconds of a saved copy. A value of zero or less turns the staleness
     * check in loadPlaylist off, and an absent extra means one day.
     */
    private static final String EXTRA_MAX_AGE = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME";
    /**
     * Read only when the expand request's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), which receivers can turn back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS";

    /************************************************************************/

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /**
     * Caught in onStartCommand before it is queued, so it can interrupt a request already running
     * on the worker thread.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Outgoing broadcast actions that receivers register for; each handled request ends in one of
     * them.
     */
    protected static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /************************************************************************/

    private static Playlist currentPlaylist;

    public static final String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * In-memory copy of the persisted status. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both loading and saving, so onDestroy looks at status to tell which one the loader
     * is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared here, so later load or expand requests handled
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /************************************************************************/

    private LocalBroadcastManager broadcastManager;


    /************************************************************************/

    static final Intent createLoadIntent(Context callerContext, String filename) {
        // Builds an explicit intent for this service with ACTION_LOAD. The max age is 0L, so
        // loadPlaylist skips the staleness check and accepts a saved copy of any age.
        Intent loadIntent = new Intent(
                Audioplayer_1586640441_91528feded_PlaylistManager.ACTION_LOAD, null,
                callerContext, Audioplayer_1586640441_91528feded_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1586640441_91528feded_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1586640441_91528feded_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }


    /************************************************************************/

    private void broadcastPlaylistSaved(String filename) {
        // Sends ACTION_PLAYLIST_SAVED with the filename. It is called only after a save has
        // succeeded.
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(ACTION_PLAYLIST_SAVED);
        outgoingIntent.addCategory(CATEGORY);
        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    /**
     * Sends whatever status was set last, so callers must call setStatus first. The filename and
     * playlist id are added only when non-null, so receivers should check hasExtra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(ACTION_ERROR);
        outgoingIntent.addCategory(CATEGORY);
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outgoingIntent);
    }

    /**
     * commit() writes synchronously on the calling thread, which for most calls is the worker
     * thread, so the stored value is in place when setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preference in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audioplayer_1586640441_91528feded_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Audioplayer_1586640441_91528feded_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so the broadcast helpers can use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled directly, except while saving, so a save
        // that is still writing is left to finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before the intent is queued, so a
        // cancel reaches the loader or builder while a long request is still running on the worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service; onDestroy then applies the same
                // cancellation to any task still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                // A null filename leads to an error broadcast without a filename extra, while an
                // empty filename sends the extra as "".
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist =
                            loadPlaylist(filename, maxAgeMs);
                    Intent outgoingIntent;
                    // Cancellation is checked before the result, so a playlist built just before
                    // the cancel is thrown away and currentPlaylist stays as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            outgoingIntent = new Intent();
                            outgoingIntent.setAction(ACTION_PLAYLIST_LOADED);
                            outgoingIntent.addCategory(CATEGORY);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audioplayer_1586640441_91528feded_PlaylistManager.currentPlaylist = newPlaylist;
                            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(outgoingIntent);
                        }
                    }
                    else {
                        outgoingIntent = new Intent();
                        outgoingIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        outgoingIntent.addCategory(CATEGORY);
                        // The status here is STALE, NOT_FOUND, or ERROR_LOADING as set by
                        // loadPlaylist.
                        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
                        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outgoingIntent);
                    }
                }
                else {
                    // With no usable filename, loadPlaylist is never called and the request ends
                    // in ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current playlist's id, title and other metadata
                // plus the tracks in four parallel string arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename still reads the flag; if the flag is true, savePlaylist then
                    // rejects the null filename with ERROR_SAVING.
                    boolean saveWhenExpanded = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        saveWhenExpanded = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // Checked before any resources are read, so a request that was already
                    // cancelled does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a cancel intent or onDestroy can reach
                            // the builder while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.author = oldPlaylist.author;
                                expander.type = oldPlaylist.type;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build wins over the result; the new
                    // playlist is dropped and currentPlaylist is left as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is passed the new playlist and runs before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            outgoingIntent.addCategory(CATEGORY);
                            Audioplayer_1586640441_91528feded_PlaylistManager.currentPlaylist = newPlaylist;
                            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(outgoingIntent);
                        }
                        // The save runs after the expanded broadcast. It sets SAVING and then
                        // SAVED or ERROR_SAVING, so the final stored status is one of those, not
                        // EXPANDED.
                        if (saveWhenExpanded) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expanding needs a current playlist, which comes from an earlier load or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the request is handled; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1586640441_91528feded_PlaylistManager.currentPlaylist,
                        filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancel, failure, a stale copy, a missing file or an I/O error, and sets the
     * matching status in each case except cancel. On cancel the status stays LOADING until the
     * caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist newPlaylist = null;
        // A new loader is made for each call and stored in the field so it can be cancelled from
        // the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time the load takes does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMs 86,400,000 (one day) and a timestamp 90,000,000 ms before
                // now, ageMs is 90,000,000, which is over the limit, so the status is STALE; a
                // timestamp after now gives a negative age, which is STALE too.
                long ageMs = now - loader.timestamp;
                if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                    // saved copy is too old (or from the future)
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // Runs before onHandleIntent publishes the playlist, so currentPlaylist still
                // holds the previous playlist during this call.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            catch (FileNotFoundException nfe) {
                // This catch comes before the IOException catch because FileNotFoundException is
                // its subclass; with the order swapped, a missing file would be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so while the status is
            // SAVING, onDestroy leaves this save alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                loader.save(this, filename);
                success = true;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Invalid input or any IOException ends here with ERROR_SAVING and an error broadcast,
        // whose filename extra is left out if the filename is null.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static, so the value is shared by all service instances and callers in the process; it is
     * null until a load, expand or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1586640441_91528feded_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586640441_91528feded_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
