/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND and SAVE action intents and reporting each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences under
 * "STATUS", so the static query methods can read progress from any context without a service
 * instance. The loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so
 * those actions need a prior successful LOAD or a setCurrentPlaylist call. A CANCEL intent is
 * intercepted on the main thread in onStartCommand, which flags the current loader and builder,
 * and onHandleIntent checks those flags after each long step.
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

public class AudioplayerPlaylistManager
    extends IntentService
{
    /**
     * Static so it outlives one service instance: an IntentService is destroyed once its queue
     * drains, and a later start still sees the playlist last loaded or expanded.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so any LOAD or EXPAND this instance handles after
     * a CANCEL ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the persisted value; the error and not-loaded broadcasts take their STATUS extra
     * from this field.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;

    public AudioplayerPlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1586640267_e03f6f1c14_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file loads whatever its
     * timestamp; an intent built without this extra would fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.";
    }

    /**
     * Returns a built playlist only when the load was neither cancelled nor failed and the file is
     * within the max age; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
     * unchanged when cancelled. Example: with a max age of 86,400,000 ms and a timestamp
     * 90,000,000 ms before now, age exceeds the limit, so the result is STALE and null. A
     * timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // Taken before load(), so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, no status is set here and the caller's status stays
                // in place.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // a max age of zero or less accepts a file of any age
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, but the static currentPlaylist is
                    // only replaced later by onHandleIntent, and only if no cancel arrived.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; a missing file therefore reports NOT_FOUND rather than
                // ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance.
     * valueOf throws IllegalArgumentException for a stored name that is
     * not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        // Returned when preferences are unavailable or no status has been stored yet, as before
        // any intent was ever handled.
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return fallback;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored value is on disk before
     * the next step of the handler runs.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets callers supply the playlist that a following EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException takes the same path after printing its trace. Replacing the loader
     * field here also means a later cancel targets this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes pass through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last state written even after the service has
     * been destroyed; a service stopped mid-step leaves that step's status stored.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any onHandleIntent call; every broadcast helper depends on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, while a pending or running build is cancelled regardless of status.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can hand a null intent to this method, which is ignored.
        if(intent == null)
            return;
        String action = intent.getAction();
        if("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.action.LOAD".equals(action))
        {
            // Stored first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Results are broadcast only if no cancel reached the service, the loader or the
                // builder; any of those flags turns the outcome into CANCELLED_LOADING with an
                // error broadcast, discarding a loaded playlist.
                if(!cancelRequested && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                        return;
                    }
                    // Here loadPlaylist returned null without cancellation, so the status extra
                    // holds its reason: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Reached for a null or empty filename.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once so the rest of the branch works on one snapshot even
            // if another caller sets a new playlist.
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // Resource ids of the four string arrays passed to addTracks, read as files,
                // titles, descriptions and track types.
                int filesResId = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING after
                // the expansion itself succeeds.
                if(!"".equals(filename) && intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist expanded;
                if(cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The builder is seeded with the current playlist's id, title, tracks,
                        // author, description and artwork, so the expanded playlist keeps that
                        // metadata and existing tracks, with the resource tracks added by
                        // addTracks.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if(builder != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            builder.tracks = playlist.tracks;
                            builder.author = playlist.author;
                            builder.description = playlist.description;
                            builder.artwork = playlist.artwork;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A CANCEL that arrives during build() sets the builder's flag; checking it
                // afterwards discards the result and leaves currentPlaylist unchanged.
                if(builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null)
                {
                    // Order: status EXPANDED, AudioService notified, shared playlist replaced,
                    // broadcast sent, then an optional save that moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(expandedIntent);
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // No current playlist to expand, so the error broadcast carries neither filename nor
            // id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if("net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself; a null or empty filename or no current
            // playlist ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME"));
            return;
        }
        // CANCEL is handled in onStartCommand
    }

    /**
     * Runs on the main thread while the worker may be busy, so a cancel takes effect without
     * waiting behind queued intents. The CANCEL intent is still passed to the superclass and
     * queued, but onHandleIntent has no branch for it and does nothing. stopSelf() leads to
     * onDestroy, which repeats the cancel checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "net.calsazo.MuhammadJibrelMp3.Audioplayer_1586640267_e03f6f1c14.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelRequested = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
