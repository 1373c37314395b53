/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can poll progress
 * through the static readers. Each outcome is also reported as a local broadcast carrying the
 * filename, the playlist id or the status. CANCEL is handled in onStartCommand on the main thread,
 * which sets flags that the worker checks after each long step. The static currentPlaylist is
 * shared with the rest of the app: a successful load or expand replaces it, and EXPAND and SAVE
 * read it.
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
public class Audio316957_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is built from this prefix, so receivers can match
	 * names with the same call.
	 */
	public static String getActionPrefix() {
		return "net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.";
	}

	/**
	 * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL takes effect earlier, in
	 * onStartCommand.
	 */
	private static final String	ACTION_LOAD								= getActionPrefix() + "action.LOAD";
	private static final String	ACTION_EXPAND							= getActionPrefix() + "action.EXPAND";
	private static final String	ACTION_SAVE								= getActionPrefix() + "action.SAVE";
	private static final String	ACTION_CANCEL							= getActionPrefix() + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String	PLAYLIST_LOADED							= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String	PLAYLIST_NOT_LOADED						= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	PLAYLIST_EXPANDED						= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String	PLAYLIST_SAVED							= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR									= getActionPrefix() + "broadcast.ERROR";

	/**
	 * The trailing comments mark which action reads each key; FILENAME, PLAYLIST_ID and STATUS are
	 * also put on outgoing broadcasts.
	 */
	private static final String	EXTRA_FILENAME							= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_PLAYLIST_ID						= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_MAX_AGE_MILLISECS					= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";			// LOAD
	private static final String	EXTRA_FILES_RES_ID						= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILES_RES_ID";					// EXPAND
	private static final String	EXTRA_TITLES_RES_ID						= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TITLES_RES_ID";				// EXPAND
	private static final String	EXTRA_DESCRIPTIONS_RES_ID				= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";			// EXPAND
	private static final String	EXTRA_TRACK_TYPES_RES_ID				= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";			// EXPAND
	private static final String	EXTRA_SAVE_AFTER_EXPANDING				= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";			// EXPAND
	private static final String	EXTRA_STATUS							= "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS";	

	/**
	 * Shared-preferences file and key holding the persisted status that readStatus and the is*
	 * helpers read.
	 */
	private static final String PREFS	= "net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager";
	private static final String PREF	= "STATUS";

	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist returns whatever the
	 * last successful load or expand stored.
	 */
	static private Playlist		currentPlaylist;

	private LocalBroadcastManager 			broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean				cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The in-memory copy, read by broadcastError and the not-loaded broadcast for EXTRA_STATUS and
	 * by onDestroy to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio316957_PlaylistManager() {
		super("Audio316957_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio316957_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			// Force loading regardless of age
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF)) {
				String value = prefs.getString(PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}

		return status;
	}

	/**
	 * The is* helpers read the persisted value, not the service field, so they work from
	 * components that hold no service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field and the preference together, so broadcasts and external readers see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus(PREF, value);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller's next step or
	 * broadcast.
	 */
	private void persistStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable playlist; only a built
	 * playlist sets FRESH and is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		try {
			// Taken before load, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// Leaves the status unchanged; onHandleIntent sees the cancellation and sets
			// CANCELLED_LOADING.
			if (loader.isCancelled()) {
				return playlist;
			}
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			long ageMillis = now - loader.timestamp;
			// Zero or a negative maxAgeMillis turns the age check off. A negative age means
			// timestamp lies after now, and it counts as stale too. Example: with a max of 86400000
			// (one day) and a load 25 hours old, the age is 90000000, which is more than the max,
			// so the result is STALE.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file ends as NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, so a later cancel marks this
	 * save loader; onDestroy skips it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);			// notify user
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	////////////// LIFECYCLE /////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, so they depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during a save, but a running or pending expander is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING) {	// Saving is not cancelled
			// Cancel loading if the service is destroyed.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander while the worker is still busy with an earlier intent.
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
				// The CANCEL intent still goes to super and is queued; when it reaches
				// onHandleIntent it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();

		Intent broadcastIntent;

		if (ACTION_LOAD.equals(action)) {
			
			// Set before the filename check, so an empty filename moves the status from LOADING
			// straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day; createLoadIntent always sends 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// A cancel that arrives during the load discards the result even when loadPlaylist
			// returned a playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status carried here is the one loadPlaylist set, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			if (playlist != null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
				// gets the new playlist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// Work on a snapshot of the current playlist
			Playlist current = currentPlaylist;
			
			if (current != null) {
				String playlistId = current.id;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for an id it cannot resolve; nothing here catches it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				
				else if (current != null) {

					Resources resources = getResources();
					
					if (resources != null) {

						// Stored in the field before the arrays are read and the build runs, so
						// onStartCommand or onDestroy can cancel it.
						expander = new Playlist.PlaylistBuilder(current.id, current.title);
		
						if (expander != null) {
					
					    	String[] fileNames 			= resources.getStringArray(filesResId);
					    	String[] titles 			= resources.getStringArray(titlesResId);
					    	String[] descriptions 		= resources.getStringArray(descResId);
					    	String[] trackTypes 		= resources.getStringArray(trackTypeResId);
					    	
					    	Playlist.PlaylistBuilder builder = expander;
					    	// The expanded playlist keeps the description, author, artwork and type
					    	// of the playlist it was built from.
					    	builder.description			= current.description;
					    	builder.author			= current.author;
					    	builder.artwork			= current.artwork;
							builder.type				= current.type;

							playlist = builder
									.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();
					    	
						}
					}
				}
				
				// A cancel during the build throws away the built playlist and reports the id of
				// the source playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// The order is status, AudioService, currentPlaylist, then the EXPANDED broadcast
				// and an optional save, so PLAYLIST_SAVED always follows PLAYLIST_EXPANDED.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					// Reached when getResources returned null and nothing was built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; if no playlist is current, it sets ERROR_SAVING and
			// broadcasts an error.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			; 			// Handled in onStartCommand
		}
	}

	/**
	 * The status is read from the field at send time, so each caller calls setStatus first; every
	 * call site in this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries only the filename; the playlist id is not included.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
