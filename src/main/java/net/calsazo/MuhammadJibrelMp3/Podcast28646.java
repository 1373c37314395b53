/*
 * Shows a podcast's episodes in a scrolling list and drives their playback, caching, ringtone
 * assignment and sharing through bound services and intents to started services. onStart binds the
 * audio and cache services and registers four local broadcast receivers, and onStop saves state,
 * cancels the cache task, unbinds and unregisters them, so the service fields are null before a
 * bind completes and after a stop. The playlist is built either straight from resource arrays or
 * by the playlist manager service, whose broadcasts replace it, sync it with the audio service and
 * rebuild the adapter. Context-menu group ids pick actions, and numbered dialogs show track
 * details fetched by cancellable tasks.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast28646 extends AndromoActivity implements
        View.OnClickListener,
        AudioItemAdapter.AdapterClickListener,
        AudioItemAdapter.AdapterMenuListener {

    // Never set, so the download entries of the context menu stay hidden.
    private static boolean downloadEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is
     * selected.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last text passed to setStatusText; saved as "StatusText" and pushed back into the title view
     * when onCreate restores state.
     */
    private String trackTitle;

    /**
     * Set by audioConnection once the bind completes and cleared in onDestroy; binding is
     * asynchronous, so every use must allow null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBound turns true in cacheConnection.onServiceConnected, while cacheBindRequested is set
     * before bindService, so onStart cannot issue a second bind while the first is still pending;
     * onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Bound cache service, or null before the connection arrives and after onStop;
     * CacheRefreshTask and isCachedFilePresent copy it into a local before use.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest cache refresh task, kept so onStop can cancel it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold what dialog 2 displays; they are written before showDialog(2) and
     * saved in onSaveInstanceState so a recreated activity can redraw the dialog without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; non-null means a fetch is in flight, and onCreate
     * treats a restored value as a reason to reload the playlist with a zero max age.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata task for dialog 3; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared on each completion path.
     */
    CancellableTask pendingTask;
    /**
     * Compared with a live stream's URL by isNewBadHtml: when they match, onPrepareDialog skips
     * the remote lookup and shows empty metadata. Volatile, so a value written on another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and audio service exist; consumed by
     * setupAdapter or audioConnection.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu was built without it; showRefreshAction swaps a
     * spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it, and it survives recreation through the saved state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set true only for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is up; cleared by its OK button and by cancel, and saved so onCreate can
     * force a fresh playlist load.
     */
    boolean trackInfoShowing;

    /**
     * Playlist behind the list; replaced by playlist manager broadcasts, and swapped for the audio
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private AudioCacheApi pendingDialogSource;

    /**
     * These views are looked up lazily and reset to null in onStop (titleView also in
     * playTrackAt), so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private int toolbarColor;

    /**
     * Theme identifier from ResourceLookup, fetched in onCreate; -1 until then. Share text uses it
     * to get the default title.
     */
    int appIdentifier = -1;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index parked while a
     * permission dialog or the settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * Single toast reused by setRepeatMode, so repeated taps replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * Same bound/requested pair as for the cache service, guarding against duplicate binds of the
     * audio service.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * Each flag gates one context-menu action: onContextItemSelected ignores groups 1, 2, 3 and 4
     * unless the matching flag is true, and onCreateContextMenu adds the share entry only when
     * shareEnabled is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Flipped on each blink tick; since it starts false, the first tick hides the time view and
     * the second shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so its runnables run there; background task
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; reset to -1
     * once acted on so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Toggles the current-time view between visible and invisible on each tick, and does nothing
     * before that view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wraps buildPlayIntent for the audio service. With flags 0 the platform returns an existing
     * PendingIntent when one matches this request code and intent, keeping its old extras, so the
     * caller shown below passes a code from RequestCodes.next.
     */
    static PendingIntent buildPendingPlayIntent(Context context,
                                                        Playlist playlist,
                                                        int trackNumber,
                                                        String trackTitle,
                                                        int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackNumber,
                trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Play intent for AudioService: track index, player type 2, the playlist id when a playlist is
     * given, the playlist manager's action prefix and an optional title. It also carries a
     * PendingIntent for the manager's load intent of the saved playlist file, so whoever handles
     * the play intent can have that file loaded.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                                  int trackNumber, String trackTitle) {
        Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", trackNumber);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_ID",
                    playlist.id);
        }
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28646_PlaylistManager.getActionPrefix());
        // Null and empty titles both leave the TITLE extra out.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TITLE", trackTitle);
        }

        Intent playlistIntent = Podcast28646_PlaylistManager.createLoadIntent(
                context, "Podcast28646_playlist.json");
        PendingIntent pi = PendingIntent.getService(context,
                RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds the share text for an audio item from its metadata.
     */
    private String buildShareText(AudioItem audioItem) {
        // The returned string is listening_to formatted with this text, which stays empty for a
        // null item or for an item with neither title nor file.
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.publishDate;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Any of album, artist and date that are present go in parentheses, comma
                // separated, in that order. Example: title "Ep 1", album "A", no artist, a date
                // and file "f.mp3" give "Ep 1 (A, <date>) f.mp3"; with only a date it is "Ep 1
                // (<date>) f.mp3".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    Date date;
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // publishDate is parsed by DateParser and shown as a date with an
                            // abbreviated month, not as the raw text.
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    title += ")";
                }

                // The title was checked non-empty above and has only grown, so a single space
                // always separates it from the file name.
                if (title.length() > 0) {
                    title += " ";
                }
                trackInfo = title + audioItem.file;
            }
            else {
                // Without a title the share text is just the file, or stays empty when there is no
                // file either.
                String filename = audioItem.file;
                if (filename != null && filename.length() > 0) {
                    trackInfo = audioItem.file;
                }
            }
        }

        return getString(R.string.listening_to,
                trackInfo);
    }

    /**
     * Storage-permission step of a ringtone request. The pending pair is stored first because the
     * rationale dialog and onRequestPermissionsResult read it rather than these arguments.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed the system is asked straight away; otherwise the
            // explanation dialog comes first and only its OK button triggers the request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            else {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast28646.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            // Returns without clearing the pending pair so the permission result can still use it.
            return;
        }
        else {
            // Permission already held: request code 1, 2 or 3 picks the ringtone type directly;
            // any other code does nothing.
            switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
        }

        // Cleared after a direct action so a later permission result cannot replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds. PlaylistManagerReceiver installs a PLAYLIST_LOADED result and answers
     * PLAYLIST_NOT_LOADED by expanding from the resource arrays.
     */
    private void refreshPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.action.LOAD", null,
                this, Podcast28646_PlaylistManager.class);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", "Podcast28646_playlist.json");
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK and cancel share one click listener that switches on the button; dismissing with back
     * goes to the cancel listener, which callers use to clear the pending request.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Clears the pending fetch state at once and posts the dialog swap to the main-thread handler,
     * so task callbacks may call it. The progress dialog is removed rather than dismissed, so the
     * next showDialog(3) builds and prepares a new one.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.file);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String status;
        // Metadata counts only when non-null and not the shared empty instance, which is compared
        // by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String delimiter = System.getProperty("line.separator");
            String streamName = item.title;
            String streamTitle = metadata.getSongTitle();
            // The song title goes under the stream name after a blank line, e.g. "Station", blank
            // line, "Song"; with no song title the stream name stands alone.
            if (streamTitle.length() > 0) {
                trackInfoTitle = streamName +
                        delimiter + delimiter + streamTitle;
            } else {
                trackInfoTitle = streamName;
            }

            // A nonzero status is shown as online, zero as offline.
            String onlineStatus = getString(
                    metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

            // One line each for online state, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            status = onlineStatus + delimiter +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + delimiter +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + delimiter +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + delimiter +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }
        // Stream lookups carry no artist, album or year, so those are blanked and onPrepareDialog
        // hides their sections.
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String url) {
        // A null lastBadHtml makes every non-null URL count as new; a null URL never does.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // Read once: onStop clears the field while the cache refresh task may still be asking.
        AudioCacheService cacheService = this.cacheService;
        // False for a null service, a null or empty name, or a path with no file on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Settings step of a ringtone request when the app may not change system settings. OK opens
     * the system write-settings screen for this package with request code 50; onActivityResult
     * then resumes the request through setRingtoneWithPermission if access was granted, while
     * cancel or back drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.calsazo.MuhammadJibrelMp3"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the text in trackTitle even when no view is found, so onSaveInstanceState still keeps
     * it.
     */
    private void setStatusText(String text) {
        trackTitle = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily in the same way as the title view.
     */
    private void setCurrentTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Carries the current track and state of the service's playlist over to the
     * given playlist and hands it to the audio service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When isEqualTo reports the service's playlist equal to the current one, no index
                // is carried over and only the playback state is copied. Otherwise the service's
                // playlist must be the same playlist as the new one, or the method returns without
                // handing anything to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at it is the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by file. Example: service index 3, but the current episode
                    // now sits at 5 in the new list, so indexOf gives 5.
                    int trackNumber = servicePlaylist.getCurrentIndex();
                    if (trackNumber == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackNumber),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackNumber = newPlaylist.indexOf(audioItem);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfFile(audioItem.file);
                            }
                        }
                        else {
                            trackNumber = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // The new playlist takes the service's playback state, which onCreateContextMenu
                // later reads from playlist.state.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service held no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * An AsyncTask instance runs only once, so every refresh needs a new one; the field keeps the
     * latest for onStop.
     */
    private void startCacheRefresh() {
        cacheTask = new CacheRefreshTask();
        cacheTask.execute(new Void[0]);
    }

    /**
     * Installs or updates the list adapter for the current playlist and cache, restores the saved
     * scroll position, then handles any pending auto-play once both playlist and audio service
     * exist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as both click and menu listener; cacheService may still be null
            // here and is handed over later by the cache connection.
            recyclerView.setAdapter(new AudioItemAdapter(this,
                    this, this, playlist, cacheService));
        }
        else {
            AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused episode of this list is not restarted. An explicit track takes priority over
        // the plain pending request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist =
                        !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Reset even when nothing played, so the launch request is acted on at most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isNewPlaylist =
                        !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was requested, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes trackNumber current, hands the playlist to the service and starts playback with a play
     * intent. The item comes from the adapter, so trackNumber is an adapter position; without an
     * item or a bound service nothing is sent.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioItem audioItem = null;
        AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackNumber);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioServiceIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", trackNumber);
            // Resumes where the cache says listening stopped: a progress of 42000 for the file
            // puts SEEK_TO 42000 on the intent, while a negative progress leaves the extra out.
            if (cacheService != null) {
                int progress = cacheService.getProgress(audioItem.file);
                if (progress >= 0) {
                    audioServiceIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_TO", progress);
                }
            }
            startService(audioServiceIntent);
            // Makes setStatusText look the title view up again.
            titleView = null;
            // The started service is also bound when no binding exists yet, so audioConnection can
            // pick it up.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at a valid index, that the
     * item is not a live stream, and for ringtones that the device has telephony; each failure
     * shows a long toast. Only then does it start SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int trackNumber, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackNumber)) {
                    audioItem = playlist.getItem(trackNumber);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() &&
                            RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display strings; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Lowercased activity type plus "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sets up the list, restores saved dialog and menu state, reads the auto-play request, then
     * either leaves the playlist to the playlist manager or builds it from resource arrays at
     * once. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28646_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when only item contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentifier == -1) {
            appIdentifier = ResourceLookup.getThemeId(this);
        }

        boolean needsRestore = false;
        // A restored in-flight fetch counts as needing restore, just like a showing dialog; both
        // make the playlist load below ignore the saved file's age.
        if (savedInstanceState != null) {
            needsRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = needsRestore;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                needsRestore = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle =
                    savedInstanceState.getString("StatusText");
            // setStatusText stores trackTitle again and fills the title view if it can be found
            // yet.
            if (trackTitle != null) {
                setStatusText(trackTitle);
            }
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // A load or expansion already running will broadcast its result, so none is started here;
        // expandability is worked out only on first creation, since restored state already carries
        // it. The spinner shows only for an expansion.
        if (Podcast28646_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28646_track_types, R.array.Podcast28646_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast28646_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28646_track_types, R.array.Podcast28646_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A zero max age forces a fresh load while a details dialog is being restored;
                // otherwise a saved playlist up to DAY_IN_MILLIS old is acceptable.
                long maxAge;
                if (trackInfoShowing || needsRestore) {
                    maxAge = 0;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                refreshPlaylistIfStale(maxAge);
            }
            else {
                // Fixed playlist: four parallel resource arrays give files, titles, descriptions
                // and types, with manual expansion, repeat off and the episode screen as detail
                // activity. It is installed at once, without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast28646/podcast_playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast28646_track_files,
                        R.array.Podcast28646_track_titles,
                        R.array.Podcast28646_track_descriptions,
                        R.array.Podcast28646_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getDefaultShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivity = "net.calsazo.MuhammadJibrelMp3.Podcast28646_Episode";
                playlist = trackBuilder.build();
                setupAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation captured once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the fetch; dialog 2
     * shows track details. Managed dialogs are created once per id until removeDialog, while
     * onPrepareDialog runs on every show, and that is where the fetch for dialog 3 starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Removing the dialog after cancelling makes the next request create and
                    // prepare it from scratch.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the flag keeps onSaveInstanceState and onCreate
                                    // from treating the dialog as still open.
                                    trackInfoShowing = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShowing = false;
                                }
                            }
                    )
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28646_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isThemeSelected(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchSelect, int textColorSelect) {
        // -1 means no swatch was picked, so the previous toolbar colour stays.
        if (swatchSelect != -1) {
            toolbarColor = swatchSelect;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set as the activity hands over its retained instance during a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen opened by
        // requestWriteSettingsPermission; granted access resumes the parked ringtone request,
        // anything else drops it. super runs afterwards in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone kinds used as request codes by setRingtoneWithPermission;
        // an empty results array, which the platform delivers for an interrupted request, counts
        // as denied.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, so a denied or interrupted request leaves nothing
        // parked.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; each step is skipped when already done, so repeated onStart calls without onStop
     * create no duplicate bindings or registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent audioServiceIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.START", null,
                this, AudioService.class);
            audioServiceIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28646_cache.dat");
        }

        // Receivers are created only when null; onStop unregisters each and sets it back to null.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Promotes share to an always-shown icon or drops it, and keeps the refresh item only when
     * refreshNeeded; a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Go to current track shows only while the audio service holds this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean currentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                int trackNumber = playlist.getCurrentIndex();
                if (currentPlaylist && trackNumber != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; anything left unhandled, including repeat choices made
     * without a playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        Playlist.RepeatMode mode;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        case R.id.repeat_mode_off:
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            mode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        // Opens the episode screen for the current track with CLEAR_TOP, after handing the
        // playlist to the playlist manager's static holder; without a current track a toast
        // explains, and the item still counts as handled.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackNumber = playlist.getCurrentIndex();
                if (currentPlaylist && trackNumber != -1) {
                    intent = new Intent(this, Podcast28646_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackNumber);

                    Podcast28646_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                }
            }
            if (!handled) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Prefers the service's now-playing text plus the file, skipping the no_track text;
        // without a prepared service it uses buildShareText for the playlist's current item, and
        // with nothing at all the default title. Example: now playing "Ep 5" with file "f.mp3"
        // shares listening_to("Ep 5") followed by " f.mp3".
        case R.id.share:
            String trackInfo = "";

            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    if (!nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.file;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackInfo = buildShareText(playlist.getCurrentItem());
            }

            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to,
                        ResourceLookup.getDefaultTitle(this, appIdentifier));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(intent);
            handled = true;
            break;

        case R.id.refresh:
            // Scroll position is saved first; setupAdapter restores it when the expanded playlist
            // arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback state are written on every pause for
        // restoreScrollPosition to read later.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no value is written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", trackTitle);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache task, unbinds both services and unregisters the receivers, so local broadcasts stop
     * arriving while stopped. The adapter drops its cache before the cache is saved and unbound.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast28646_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // requestSave receives the service before cacheService is set to null below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any in-flight details fetch and drops the item and audio service references
        // before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For expandable playlists, picks up what the manager did while stopped: a stored EXPANDED
     * status triggers another expansion, SAVED a load that accepts a file up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus expandingStatus = Podcast28646_PlaylistManager.readStatus(this);
            if (expandingStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandingStatus == PlaylistStatus.SAVED) {
                refreshPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills dialogs each time they are shown. For dialog 2 every section (heading, divider, text)
     * is visible only when its value is non-empty and set GONE otherwise, so no empty heading
     * appears. For dialog 3 it starts the metadata fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Stream status section, filled by setTrackInfo and blank for non-stream items.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post so it runs after the new
                        // text has been laid out; it is restored only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams use the remote lookup unless the URL matches lastBadHtml, in which
                // case empty metadata is shown at once without a request.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.file)) {
                        pendingAudioItem = item;
                        RemoteTrackInfoTask.Listener streamCallback = new PodcastTrackInfoListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
                        pendingTask = task;
                        task.execute(new String[]{ item.file });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingAudioItem = item;
                    // Runs when local or URL metadata has been read; it clears the pending state
                    // and posts the swap from progress dialog to details dialog, using the item's
                    // own title when the tag title is blank.
                    CancellableTask.AudioMetadataListener callback = new CancellableTask.AudioMetadataListener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album,
                                final String artist, final String year) {
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.file;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and file "ep1.mp3" open "audio/ep1.mp3".
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is absent or stored
                            // compressed; the catch then shows the basic item info without tags.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other non-stream items are read from their URL.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{ item.file });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Menu items carry the track index as item id and the action as group id, as added by
     * onCreateContextMenu; item id -1 and unknown groups go to the superclass. Ringtone groups
     * pass the write-settings check first, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackNumber);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackNumber);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackNumber);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackNumber);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackNumber);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackNumber);
                    }
                }
                break;

            // Shares text for the chosen track rather than the playing one.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String listeningTo = buildShareText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        ResourceLookup.getDefaultTitle(this, appIdentifier));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Parks the item and opens the progress dialog; onPrepareDialog then starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play, remote non-stream items only: the cache receives a PendingIntent
            // that plays this track, and without a bound cache the same request goes out as a
            // DOWNLOAD intent carrying it as the autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int downloadRequestCode = RequestCodes.next();
                        PendingIntent pi = buildPendingPlayIntent(this, playlist,
                                trackNumber, audioItem.title, downloadRequestCode);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.file, false, true, pi);
                            } else {
                                Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "net.calsazo.MuhammadJibrelMp3.extra.FROM_URI",
                                        audioItem.file);
                                intent.putExtra(
                                        "net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, through the bound cache or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.file, false);
                        }
                        else {
                            Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI",
                                    audioItem.file);
                            intent.putExtra(
                                    "net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.file);
                    }
                }
                break;

            // Stream and play both start playback the same way.
            case 14:
            case 15:
                playTrackAt(trackNumber);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the track the service is playing from this playlist.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind seeks the service to 0 when the track is current and zeroes its saved
            // progress; for other tracks only the saved progress is zeroed, which needs the cache.
            // The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(trackNumber), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackKey(trackNumber), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache, or through a DELETE intent to the cache service
            // when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.file);
                        }
                        else {
                            Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI",
                                    audioItem.file);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Opens the episode screen for a tapped row; negative positions are ignored. The playlist goes
     * through the manager's static holder, and the launch goes through AdManager.launchActivity
     * rather than startActivity.
     */
    @Override
    public final void onItemSelected(int trackNumber) {
        if (trackNumber >= 0) {
            Intent intent = new Intent(this, Podcast28646_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackNumber);

            Podcast28646_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityLaunchRequest request = new ActivityLaunchRequest(this,
                    intent);
            AdManager.launchActivity(this, request);
        }
    }

    /**
     * Builds the per-track menu; each entry uses the track index as item id and an action code as
     * group id for onContextItemSelected. Without a playlist or for an invalid index nothing is
     * added; cache-dependent entries need a bound cache service, while share does not.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackNumber)) {
                AudioItem audioItem = playlist.getItem(trackNumber);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (cacheService != null) {
                    boolean trackIsCurrent = false;
                    boolean downloadRequired = false;
                    // Remote items that are not local files and not yet in the cache get
                    // stream-oriented entries; local or cached items get play, pause, stop, rewind
                    // and delete entries.
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.isLocalFile() &&
                            !cacheService.hasFile(audioItem.file)) {
                        downloadRequired = true;
                    }
                    if (downloadRequired) {
                        if (downloadEnabled) {
                            boolean needsDownload = false;
                            if (cacheService != null) {
                                CacheItem.CacheState state = cacheService.getStatus(audioItem.file);
                                if (state != CacheItem.CacheState.QUEUED &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING) {
                                    needsDownload = true;
                                }
                            }
                            if (needsDownload) {
                                // Download-and-play is left out while the track is streaming.
                                if (cacheService.getStatus(audioItem.file) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11,
                                            trackNumber, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, trackNumber, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel appears only while the file is downloading.
                        boolean needsCancelledLabel = cacheService != null &&
                                cacheService.getStatus(audioItem.file) == CacheItem.CacheState.DOWNLOADING;
                        if (needsCancelledLabel) {
                            menu.add(13, trackNumber, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        // Stream appears only when the track is not streaming, downloading,
                        // downloaded or playing.
                        boolean needsStreamLabel = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(audioItem.file);
                            if (state != CacheItem.CacheState.STREAMING &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING) {
                                needsStreamLabel = true;
                            }
                        }
                        if (needsStreamLabel) {
                            menu.add(14, trackNumber, 0,
                                    R.string.audio_context_menu_stream);
                        }

                        if (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackNumber)) {
                            trackIsCurrent = true;
                        }

                        // Here pause and stop follow the service's live state, and rewind needs a
                        // positive playback position or, for other tracks, saved cache progress.
                        if (trackIsCurrent && audioService.isPlaying()) {
                            menu.add(16, trackNumber, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (trackIsCurrent &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, trackNumber, 0,
                                    R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, trackNumber, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (cacheService.getProgress(audioItem.file) > 0) {
                            menu.add(18, trackNumber, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackNumber)) {
                            trackIsCurrent = true;
                        }
                        // For local or cached tracks the state copied into the playlist is used
                        // instead of asking the service.
                        AudioService.PlaybackState playbackState = playlist.state;

                        // Play is offered unless this is the current track and it is playing.
                        if (!trackIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
                            menu.add(15, trackNumber, 0, R.string.audio_context_menu_play);
                        }

                        if (trackIsCurrent) {
                            if (playbackState == AudioService.PlaybackState.Playing ||
                                    playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, trackNumber, 0,
                                        R.string.audio_context_menu_pause);
                            }

                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, trackNumber, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(18, trackNumber, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (cacheService.getProgress(audioItem.file) > 0) {
                            menu.add(18, trackNumber, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                        // Delete only when the cache holds the file.
                        if (audioItem != null &&
                                cacheService.hasFile(audioItem.file)) {
                            menu.add(19, trackNumber, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(4, trackNumber, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager's static holder, then asks the manager to save it to the
     * playlist JSON file; the playlist itself is not put on the intent.
     */
    private void savePlaylist() {
        Intent playlistManagerServiceIntent = new Intent("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.action.SAVE", null,
                this, Podcast28646_PlaylistManager.class);
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", "Podcast28646_playlist.json");
        Podcast28646_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerServiceIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The holder is primed with a playlist carrying only id and modes, no tracks; the
     * result arrives as PLAYLIST_EXPANDED, and the spinner stays until then or until an expansion
     * error.
     */
    private void expandPlaylist() {
        Intent playlistManagerServiceIntent = new Intent(
                "net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28646_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast28646/podcast_playlist_4";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivity = "net.calsazo.MuhammadJibrelMp3.Podcast28646_Episode";

        Podcast28646_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28646_track_files);
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28646_track_titles);
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28646_track_descriptions);
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28646_track_types);
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", "Podcast28646_playlist.json");
        playlistManagerServiceIntent.putExtra(
                "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerServiceIntent);

        showRefreshAction();
    }

    /**
     * Scrolls to the index saved by saveScrollPosition in this activity's own preferences, 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode preferenceShuffleMode =
                Playlist.ShuffleMode.SEQUENTIAL;
        if (preferenceShuffleMode == null) {
            if (playlist != null) {
                preferenceShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                preferenceShuffleMode = audioService.getShuffleMode();
            }
            else {
                preferenceShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return preferenceShuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * named preferences file; a toast shows only for non-empty text, so menu choices, which pass
     * null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences(
                "net.calsazo.MuhammadJibrelMp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Handles playback broadcasts only while the audio service holds this activity's playlist;
     * others are dropped before the action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // A state change redraws the list and re-derives cache states, since the playing,
            // streaming and paused marks depend on it.
            if ("net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheRefresh();
            }
            else if ("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.calsazo.MuhammadJibrelMp3.broadcast.ERROR".equals(action)) {
                // Playback errors replace the status text.
                String errorMessage = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. Load and expansion results replace the playlist, apply
     * repeat off and the default shuffle mode, sync with the audio service and rebuild the
     * adapter; a failed load falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylist = true;
                // Decided before the playlist is replaced: true when a service is bound and holds
                // either no playlist or the same one as before. Example: no service gives false; a
                // service with a null playlist gives true.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    currentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getDefaultShuffleMode();
                Playlist newPlaylist = Podcast28646_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved back at once through the manager.
                    savePlaylist();
                    if (currentPlaylist) {
                        // A service that held the old playlist receives the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so the refresh and go-to-current entries reflect the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without saving, since the expansion was requested
                // with SAVE_AFTER_EXPANDING; the spinner is hidden at the end.
                boolean currentPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    currentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getDefaultShuffleMode();
                Playlist newPlaylist = Podcast28646_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.calsazo.MuhammadJibrelMp3.Podcast28646.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING hides
                // the spinner.
                String statusFlag = intent.getStringExtra(
                        "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS");
                if (statusFlag != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusFlag);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles every track's cache entry with the files on disk and with
     * current playback, returning Boolean true when anything changed so onPostExecute redraws the
     * list. Each loop checks isCancelled, so onStop can stop it early.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Read once: onStop clears the field on the main thread while this loop may run.
            AudioCacheService cacheService = Podcast28646.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Queued downloads start only when the network policy allows it.
                boolean allowDownloads = NetworkPolicy.canQueueDownloads();

                if (audioService != null) {
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingAudioItem;
                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of a real item.
                    if (currentlyPlaying) {
                        playingAudioItem = audioService.getCurrentItem();
                    }
                    else {
                        playingAudioItem = AudioItem.empty();
                    }

                    int trackCount = playlist.size();
                    for (int trackNum = 0; trackNum < trackCount &&
                            !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.file;
                        boolean isPlayingAudioItem = audioItem.isSameAs(playingAudioItem);

                        // Flag and file rules: a kept entry loses its flag when its file is gone;
                        // an unflagged DOWNLOADED entry gains the flag when the file exists,
                        // otherwise falls back to NONE. Example: a DOWNLOADED entry whose file was
                        // deleted becomes NONE and the list is redrawn.
                        if (cacheService.isCached(filename)) {
                            CacheItem cacheItem = cacheService.getItem(filename);
                            if (cacheItem.keep) {
                                // A set downloaded flag survives only if the cached file exists;
                                // otherwise the flag is cleared.
                                if (!isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setFlag(filename, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setFlag(filename, true);
                                }
                                else {
                                    cacheService.setStatus(filename,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED remote non-stream track starts downloading; a PLAYING or
                            // STREAMING mark on any track other than the one playing becomes
                            // STOPPED.
                            if (allowDownloads &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() &&
                                        !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.file, false);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!currentlyPlaying || !isPlayingAudioItem)) {
                                cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The track the service is playing gets STREAMING or PLAYING while it
                        // plays and PAUSED while paused; otherwise its mark is left as it is.
                        if (currentlyPlaying && isPlayingAudioItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the flag and file rules apply.
                    int trackCount = playlist.size();
                    for (int trackNum = 0; trackNum < trackCount &&
                            !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.file;

                        if (cacheService.isCached(filename)) {
                            CacheItem cacheItem = cacheService.getItem(filename);
                            if (cacheItem.keep) {
                                if (!isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setFlag(filename, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setFlag(filename, true);
                                }
                                else {
                                    cacheService.setStatus(filename,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for a completed, uncancelled run that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Keeps the list in step with cache broadcasts: status changes redraw it, deleting one of this
     * playlist's files shows a toast, and a finished load of either cache file this activity uses
     * starts a new refresh.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfFile(fromUri);
                }
            }
            else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean deleted = false;
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfFile(fromUri);
                        if (trackIndex != -1) {
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        Toast.makeText(Podcast28646.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
                // Only the shared cache file and this podcast's own file matter; loads of other
                // files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast28646_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty error messages show as a long toast.
                String errorMessage = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28646.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * On connect, takes the service, switches it to the shared cache file and merges this
     * podcast's file, activates the audio service when it holds this playlist, gives the adapter
     * the cache and refreshes cache states. On disconnect the adapter loses the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28646_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialogSource = null;

            AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * On connect, the audio service receives this playlist if it has none or an empty one; if it
     * already holds the same playlist, its instance replaces the local one so the list shows its
     * live index and state; a different playlist is left alone. Pending auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            audioService =
                    (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist =
                        audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                startCacheRefresh();

                // An explicit track takes priority over the plain auto-play request, and both are
                // cleared so playback starts once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Recomputes menu visibility, such as go to current track, now that the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Updates seek bar and time text from the service position, showing 0:00 when the position is
     * -1, and reschedules itself every 1000 ms only while playing, so it stops after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the local current index and redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step in a toast; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as available; only PHONE_TYPE_NONE, a device without a
     * phone radio, blocks setting a ringtone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps a spinner into the refresh item when it exists; otherwise records the request so
     * onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner and any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }
}
