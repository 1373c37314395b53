/*
 * Shows one episode from a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it, keeping the screen in step with a bound audio playback service and a bound
 * audio cache service. The displayed track is the pair of playlist and trackIndex set by
 * loadTrack; the audio service holds its own playlist and index, and most checks compare the two
 * through isSameAs and currentIndex to decide whether service state belongs to this screen.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * cache, unbinds and unregisters them, so the service references can be null at any time. Play and
 * pause requests go to the service as action intents, while state, position, track, download and
 * cache changes come back as broadcasts that update the seek bar, time labels, status text,
 * buttons and menu items. Positions are milliseconds throughout, and the cache service keeps a
 * per-file position used to resume.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28646_Episode extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance of this screen; it is only read by
     * isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Position of this screen's parent class name inside the activity_000_classes array; stays -1
     * until the search in onCreate finds a match.
     */
    int parentIndex = -1;

    /**
     * Set true only after onServiceConnected receives a non-null service, and cleared on
     * disconnect and in onStop.
     */
    private boolean audioServiceBound;
    /**
     * Marks a bind call that has been made but not yet answered, so onStart does not bind a second
     * time while the connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * Unlike the audio flag, this one is set as soon as the cache connection arrives, even if the
     * service reference turns out to be null.
     */
    private boolean cacheServiceBound;
    /**
     * Guards onStart against a second cache bind before the connection callback; reset only when
     * onStop unbinds.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Flip-flopped by the blink timer's runnable so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * The playlist this screen shows; it may be replaced by the audio service's own instance when
     * both describe the same playlist, so index changes made by the service are seen here.
     */
    private Playlist playlist;
    /**
     * Index of the displayed item in playlist, or -1 when nothing is loaded; loadTrack changes it
     * only after the item lookup succeeds, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    private int toolbarColor;
    /**
     * Chooses what play does for a cacheable remote item that is not cached yet: STREAM plays it
     * straight away, any other mode starts a download with autoplay; onStart reloads it from
     * PodcastPreferences.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * These four items are null until onCreateOptionsMenu runs, so every method that touches them
     * checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private BlinkTimer blinkTimer;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; used for the delayed status restore after a file is deleted.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static flag that must be true for the download items in the options menu and the download
     * entries in the context menu to appear.
     */
    private static boolean downloadAllowed;

    /**
     * Starting colour for the play/pause tint and the time, status, track and date text;
     * applyToolbarColor replaces it from the theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Single listener instances so setPlayPauseVisibility can swap the click handler of the whole
     * buttons area between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from resources; onCreate searches the same
        // array to fill parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the theme checker reports the
        // "material" theme for this activity.
        return themeChecker.isThemeSelected(this, "material");
    }

    /**
     * Runs when the audio service binding completes and reconciles this screen's playlist with the
     * one the service already holds before deciding what to show.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if its get() yields null the callback
            // returns below and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null)
                return;

            // Flag and seek bar refresh happen before any playlist handling, so updateProgress
            // sees the service but may still compare against the old playlist reference.
            audioServiceBound = true;
            updateProgress();

            // With a playlist already loaded, three cases decide which playlist the service keeps:
            // it had none, it has the same one, or it has another one.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service had nothing queued, so this playlist is handed over along with
                    // the player type this screen always uses.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same playlist content: the service's instance is adopted so its current
                    // index and state are shared with this screen.
                    playlist = servicePlaylist;
                } else if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing || servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused)) {
                    // Another playlist is loaded but idle (not Preparing, Playing or Paused), so
                    // it is replaced; while it is active it is left alone and this screen only
                    // shows its own track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current item depends on whether the service now holds this playlist, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the displayed track is the playlist's current one and the service is paused
                // on that same item, the time label starts blinking to show the pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem newCurrentItem = playlist.getCurrentItem();
                        if (newCurrentItem != null && newCurrentItem.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }
            } else {
                // No playlist yet, for example when the screen was opened without one: the
                // service's playlist is adopted if it was set by this player type and belongs to
                // this activity.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();

                    // Ownership is matched either by exact class name or by the playlist's tag
                    // appearing inside this class name; on a match the service's current index
                    // becomes the displayed track.
                    if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityTag)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the audio side is cleared; playlist and trackIndex are kept, so the screen
            // still shows the last track.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // Set before the null check, so a null reference still counts as bound and onStart
            // takes the re-merge branch instead of binding again.
            cacheServiceBound = true;

            if (cacheService != null) {
                // The shared cache file is selected before this podcast's own cache file is
                // merged; onStart repeats the same pair when the service is already bound.
                cacheService.switchCache("audio_cache.dat");

                cacheService.loadAndMerge("Podcast28646_cache.dat");

                // With a playlist loaded, the cache is now available, so the status label, saved
                // position and menu items for the displayed track can be filled in.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheState(track.file);

                        // Restore the saved position unless this track is the one loaded in the audio service
                        boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        if (!isCurrent)
                            restoreCacheProgress(track.file);
                    }
                    // Runs whenever a playlist exists, even if trackIndex points nowhere, so menu
                    // items get hidden for an empty selection.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Looks the seek bar up only when the cached reference is null; onStop clears the reference so
     * the next use finds the current view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Ticker that refreshes the seek bar and current-time label from the service once per second
     * while playing; it stops rescheduling itself when playback pauses or stops, or when seekBar
     * has been cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the loop, since the repost at the bottom is never reached.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
                return;

            // Position is shown only when the service is on this playlist and on the displayed
            // index; otherwise the loop keeps running without touching the views.
            boolean activeService = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

            if (activeService) {
                int currentPosition = audioService.getPosition();

                // A zero or negative position is shown as "0:00" with the bar at the start.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // When the audio is playing, we need to keep updating the progress bar
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * True when the service holds this playlist and is on the displayed index, whatever its play
     * state; callers add isPlaying or isPaused when they need it.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
    }

    /**
     * Uses only the playlist's own current index, with no service involved; for example index 4 in
     * the playlist and trackIndex 2 gives false.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns the displayed item's file, or an empty string when there is no playlist or
     * trackIndex is out of range, so callers compare strings without null checks.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                currentFile = track.file;
        }
        return currentFile;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file, or a screen without a
     * track, are ignored by callers.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
    }

    /**
     * True whenever the service holds this playlist, regardless of which index it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns 0 when there is no seek bar; otherwise the bar's progress, which is a position in
     * milliseconds.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();

        return seekPosition;
    }

    /**
     * NONE stands in whenever the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if (cacheService != null) {
            return cacheService.getStatus(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Works out the visibility of the download, cancel and delete items and rebuilds the options
     * menu only when one of them actually changed, so repeated calls from broadcasts cost nothing.
     */
    private void updateMenuItems() {
        boolean changed = false;

        // Menu items need both the cache service and a playlist to judge the displayed file.
        if (cacheService != null && playlist != null) {
            String fileName = getCurrentFile();

            boolean cacheEnabled = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                cacheEnabled = currentItem.isCacheable();
                // A file already in the cache turns cacheEnabled off, which hides the download and
                // cancel items.
                if (cacheService.hasFile(fileName)) {
                	cacheEnabled = false;
                }
            }

            if (downloadItem != null) {
                // Example: a cacheable, uncached item with status NONE shows download; the same
                // item with status QUEUED hides it.
                boolean show = (cacheEnabled && isCacheDownloadable(fileName));
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                // This check covers DOWNLOADING only, while onPrepareOptionsMenu also shows cancel
                // for QUEUED.
                boolean show = (cacheEnabled && isDownloading(fileName));
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean show = (cacheEnabled && cacheService.hasFile(getCurrentFile()));
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden, counting a change
            // only for items that were visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // Rebuilding the menu calls onPrepareOptionsMenu, which applies its own visibility rules.
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * False when the cache service is unbound; otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
     */
    private boolean isCacheDownloadable(String fileName) {
        boolean downloadable = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fileName);
            downloadable = status != CacheItem.CacheState.QUEUED
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING;
        }

        return downloadable;
    }

    private boolean isDownloading(String fileName) {
        boolean isDownloading = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fileName);
            isDownloading = (status == CacheItem.CacheState.DOWNLOADING);
        }

        return isDownloading;
    }

    /**
     * Same as isDownloading but also true while the file waits in the queue.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        boolean isDownloading = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fileName);
            isDownloading = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
        }

        return isDownloading;
    }

    /**
     * Shows goto-current only when this playlist is the service's and the displayed track differs
     * from the playlist's current one, and rebuilds the menu only on a change.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            // If currently in playlist, but not the current track show the goto current item
            boolean showGotoItem = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            // Comparing with the item's current visibility avoids invalidating the menu on every
            // call.
            boolean gotoItemVisible = gotoCurrentItem.isVisible();
            if (gotoItemVisible != showGotoItem) {
                gotoCurrentItem.setVisible(showGotoItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Fills every text view for the item at the given index and syncs seek bar, status and menus;
     * an index with no item leaves the screen untouched because the method returns before any
     * field or view changes.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            String trackTitle;
            String trackDescription;
            String trackDate;

            AudioItem track = playlist.getItem(trackIndex);
            if (track == null)
                return;

            String dateText = "";

            // The field is changed only now that the item exists; the parameter with the same name
            // shadows it, hence this.trackIndex below.
            this.trackIndex = trackIndex;

            trackTitle = track.title;
            trackDate = track.publishDate;
            trackDescription = track.description;

            // A parseable date becomes a relative span with minute resolution and abbreviated
            // month, measured from now; a date DateParser cannot read is shown as its raw text.
            if (trackDate != null && trackDate.length() > 0) {
                Date d = DateParser.parse(trackDate);
                Date now = new Date();
                if (d != null)
                    dateText = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                else
                    dateText = trackDate;
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackTitle);

            // Show the position of the track in the playlist
            TextView trackNoView = (TextView) findViewById(R.id.track_text);

            if (this.trackIndex != -1 && playlist != null) {
                // Shown one-based: trackIndex 2 in a playlist of 10 passes 3 and 10 to the x_of_y
                // string.
                String positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                if (trackNoView != null) {
                    trackNoView.setText(positionText);
                    trackNoView.setVisibility(View.VISIBLE);
                }
            } else if (trackNoView != null) {
                trackNoView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView) findViewById(R.id.date_text);

            if (dateText != null && dateText.length() > 0) {
                if (dateView != null) {
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }
            } else if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView) findViewById(R.id.description_text);
            if (descriptionView != null) {
                // A null description shows the no_description string; an empty string is shown as
                // it is.
                String description = trackDescription;
                if (description == null)
                    description = getString(R.string.no_description);
                descriptionView.setText(description);
            }

            TextView categoryHeading = (TextView) findViewById(R.id.artist_heading);
            View categoryLineView = findViewById(R.id.artist_line);
            TextView categoryView = (TextView) findViewById(R.id.artist_text);

            if ("".length() > 0) {
                if (categoryHeading != null)
                    categoryHeading.setVisibility(View.VISIBLE);
                if (categoryLineView != null)
                    categoryLineView.setVisibility(View.VISIBLE);
                if (categoryView != null) {
                    categoryView.setText("");
                    categoryView.setVisibility(View.VISIBLE);
                }
            } else {
                if (categoryHeading != null)
                    categoryHeading.setVisibility(View.GONE);
                if (categoryLineView != null)
                    categoryLineView.setVisibility(View.GONE);
                if (categoryView != null)
                    categoryView.setVisibility(View.GONE);
            }

            // Status label comes from the cache; the download bar is hidden unless this file is
            // downloading, so a bar left from another track disappears.
            updateCacheState(track.file);
            if (getCacheState(track.file) != CacheItem.CacheState.DOWNLOADING)
                hideDownloadProgress();

            // A saved position above zero is put on the seek bar; with zero the bar keeps whatever
            // it showed before.
            restoreCacheProgress(track.file);

            // Duration is in seconds but the seek bar runs in milliseconds: 90 seconds gives a max
            // of 90000. A zero duration leaves the previous max and total text in place.
            if (track.duration > 0) {
                setTotalTimeText(FormatUtils.formatSeconds(track.duration));
                if (getSeekBar() != null)
                    seekBar.setMax(track.duration * 1000);
            }

            // Menu visibility and the play/pause state are refreshed for the new track after the
            // views are filled.
            updateGotoMenuItem();
            updateMenuItems();

            syncPlaybackState();

            getActivityTitleForAnalytics();
            // Label is built but not used further
            new StringBuilder("Podcast (").append(ResourceLookup.getActivityName(this, parentIndex)).append(")");
        }
    }

    /**
     * startService makes the service a started one, so it keeps running after this screen unbinds;
     * binding is added only when not yet bound, otherwise the seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    /**
     * Pauses only when the service is on the displayed track; the cache status is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            Intent pauseIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Chooses how to play the displayed item: local or asset files play directly, cacheable
     * non-live items play from cache, stream, or start a download depending on the cache and the
     * mode. Live streams and non-cacheable remote items match none of these branches, so nothing
     * is started for them.
     */
    private void playWithMode(StreamMode mode) {
        // Nothing happens without a playlist or with an index outside it.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The playlist is handed to the service before the PLAY intent so the TRACK_INDEX extra
        // refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            Intent playIntent;

            // The seek bar position goes into the intent as the start point and is stored in the
            // cache, so the screen resumes there later.
            if (item.isLocalFile() || item.isAsset()) {
                playIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", trackIndex);

                playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_TO", seekPosition);

                if (cacheService != null)
                    cacheService.setProgress(item.file, seekPosition);
                showCacheState(CacheItem.CacheState.PLAYING);
                startAudioService(playIntent);
            } else if (!item.type.isLiveStream() && item.isCacheable()) {
                // Every branch below needs the cache service to know whether the file is stored;
                // without it only an error toast is shown.
                if (cacheService != null) {
                    // Cached file: played from the cache, labelled PLAYING unless the service is
                    // already streaming this same file.
                    if (cacheService.hasFile(item.file)) {
                        playIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.file, seekPosition);

                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().file) && audioService.isStreaming())
                            state = CacheItem.CacheState.STREAMING;
                        showCacheState(state);

                        startAudioService(playIntent);
                    } else if (mode == StreamMode.STREAM) {
                        // Stream mode: played over the network, labelled STREAMING unless the
                        // service is already playing this same file from the cache.
                        playIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.file, seekPosition);

                        CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().file) && audioService.isPlayingFromCache())
                            state = CacheItem.CacheState.PLAYING;
                        showCacheState(state);

                        startAudioService(playIntent);
                    } else {
                        // Other modes download first with the autoplay flag; the request is
                        // skipped when the file is already queued, downloading, downloaded or
                        // playing.
                        if (isCacheDownloadable(item.file)) {
                            String fileName = item.file;
                            if (fileName != null && fileName.length() > 0) {
                                // Storage is checked before the download starts; the seek position
                                // is saved first so playback after the download can start there.
                                if (NetworkPolicy.isStorageAvailable()) {
                                    cacheService.setProgress(item.file, getSeekPosition());
                                    if (!cacheService.download(fileName, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Only acts when the cache service is bound; otherwise the label keeps its text.
     */
    private void updateCacheState(String fileName) {
        if (cacheService != null) {
            showCacheState(cacheService.getStatus(fileName));
        }
    }

    /**
     * STOPPED and READY clear the status label; every other state shows its own label.
     */
    private void showCacheState(CacheItem.CacheState status) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(status.getLabel(this));
        }
    }

    /**
     * Returns the cache status unless it is NONE, in which case the fallback is used: NONE with
     * PLAYING gives PLAYING, DOWNLOADED with PLAYING gives DOWNLOADED.
     */
    private CacheItem.CacheState cacheStateOr(String fileName, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(fileName);
        }
        if (cacheState != CacheItem.CacheState.NONE)
            return cacheState;
        return fallbackState;
    }

    /**
     * Only a stored position above zero is applied; zero or an unbound cache leaves seek bar and
     * time label unchanged.
     */
    private void restoreCacheProgress(String fileName) {
        if (cacheService != null) {
            int currentPosition = cacheService.getProgress(fileName);

            if (currentPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
        }
    }

    /**
     * The bar reference is cached after the first lookup and is not cleared by onStop.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the service's current state to buttons, blinking and status with the same mapping
     * the STATE_CHANGED broadcast uses; it does not check that the service is on this track.
     */
    private void syncPlaybackState() {

        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisibility(isPlaying);

            AudioService.PlaybackState state = audioService.getState();
            // Playing also refreshes the seek bar, which starts the once-a-second ticker.
            if (state == AudioService.PlaybackState.Playing) {
                updateProgress();
                stopBlinking();
                showCacheState(cacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused shows the PAUSED label regardless of cache status.
                startBlinking();
                showCacheState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped clears the position display; the status falls back to STOPPED, which
                // shows an empty label.
                resetProgress();
                stopBlinking();
                showCacheState(cacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Buffering is shown only for a cacheable item that is not in the cache, since a
                // cached file needs no network wait.
                stopBlinking();

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable()) {
                        boolean isCached = cacheService != null ? cacheService.hasFile(track.file) : false;
                        if (!isCached) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preferred mode read in onStart.
            playWithMode(streamMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Shows exactly one of play or pause and points the whole buttons area at the matching action,
     * so tapping anywhere in it toggles playback.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setStatusText(String status) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null) {
            statusView.setText(status);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Puts the bar back to zero and the label to "0:00"; the bar's max is kept.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service when it is prepared on the displayed track,
     * otherwise from the cache's saved position, then reattaches the seek listener and sets the
     * play/pause buttons.
     */
    private void updateProgress() {
        // Always looks the view up again, unlike getSeekBar, so a recreated view is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentService =
                    playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

            // Prepared rather than playing, so a paused track still shows its true duration and
            // position.
            boolean isPlaying = audioService.isPrepared() && isCurrentService;

            if (isPlaying) {
                // The service duration and position are in milliseconds, the same unit the seek
                // bar and TimeFormatter.format use.
                seekBar.setMax(audioService.getDuration());

                // The max comes from the service's duration in milliseconds, so a 90-second track
                // gives 90000 and the progress fits it.
                int currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");

                // Starts the ticker only while sound is actually playing; a paused service shows a
                // still position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem track = null;
                if (playlist != null)
                    track = playlist.getItem(trackIndex);

                // Not the service's track: the cache's stored position is shown, or zero when
                // there is no cache service or no item.
                if (cacheService != null && track != null) {
                    int currentTime = cacheService.getProgress(track.file);

                    if (currentTime > 0) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // This path moves the bar to zero but leaves the time label as it was.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every refresh; it reacts only to user drags,
            // so progress set by code does not loop back into seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null)
                        return;

                    boolean containsCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

                    // The service seeks only when it is on this track; the new position is stored
                    // in the cache in every case, so a later play starts from it through
                    // getSeekPosition.
                    if (containsCurrent)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (cacheService != null)
                        cacheService.setProgress(getCurrentFile(), progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play/pause buttons follow whether the service is playing this exact track.
            boolean playing = audioService.isPlaying() && isCurrentService;
            setPlayPauseVisibility(playing);
        }
    }

    /**
     * The blink timer exists from onCreate on, so these calls are no-ops only before that.
     */
    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    private void stopBlinking() {
        // The label is forced visible on stop so a blink cycle never leaves it hidden; if the time
        // view has not been looked up yet, the timer is not stopped either.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28646_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runnable alternates the current-time label between VISIBLE and INVISIBLE each time
        // the timer fires.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28646_activity_title);

        // The music controls stub is filled with the episode_controls layout; if inflating yields
        // nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id declared in the inflated layout, so later lookups by
            // R.id.music_controls find it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Both buttons and the buttons area open the same context menu on long press.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks for the hard-coded parent class name among the array entries prefixed with this
        // app's package name; if entry 3 matches, parentIndex becomes 3 and the search stops.
        if (parentIndex == -1) {
            int parentClassesResIds[] = new int[] {R.array.activity_000_classes};
            String parentClassName = "net.calsazo.MuhammadJibrelMp3.Podcast28646";

            for (int resId : parentClassesResIds) {
                String classNames[] = getResources().getStringArray(resId);
                String packageName = getPackageName() + ".";
                for (int idx = 0, count = classNames.length; idx < count; ++idx) {
                    if (parentClassName.equals(packageName + classNames[idx])) {
                        parentIndex = idx;
                        break;
                    }
                }

                if (parentIndex != -1)
                    break;
            }
        }

        if (savedInstanceState != null) {
            // Restores the displayed index saved by onSaveInstanceState; onStart uses it to reload
            // the track.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                this.playlist = Podcast28646_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again from onDelayedAdLoad.
        AdManager.loadBanner(this, contentAdLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch colour yet, so the accent comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no title colour was found; the controls and header backgrounds are then left as
        // they are, but the body colour is still applied.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            // Set color of music control background.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    private void applyToolbarColor(int bodyTextColor) {
        // With -1, the accent becomes the primary colour of the theme's toolbar_theme style; if
        // that attribute does not resolve, the current accent is kept.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainStyles(this, toolbarTheme));
            }
        } else {
            accentColor = bodyTextColor;
        }

        // The same accent tints both buttons and colours the time, status, track and date labels.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        TextView statusTextTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextTextView != null) {
            statusTextTextView.setTextColor(accentColor);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }

        TextView trackTextTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextTextView != null) {
            trackTextTextView.setTextColor(accentColor);
        }

        TextView dateTextTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextTextView != null) {
            dateTextTextView.setTextColor(accentColor);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and the broadcast receivers change visibility
        // without the menu being passed in.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater and menu to the base activity's three-argument overload, which
        // returns the result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current is shown when this playlist is the service's, it has a current index, and
        // that index is not the displayed track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(isMyPlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download-related items need the static downloadAllowed flag in addition to a cache
        // service and a playlist.
        if (downloadAllowed && cacheService != null && playlist != null) {
            String fileName = getCurrentFile();

            boolean cacheEnabled = false;
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                cacheEnabled = currentItem.isCacheable();
                // A file already in the cache turns the download and cancel items off.
                if (cacheService.hasFile(fileName)) {
                	cacheEnabled = false;
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(cacheEnabled && isCacheDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel is also offered while the file is only queued.
                cancelDownloadItem.setVisible(cacheEnabled && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheEnabled && cacheService.hasFile(getCurrentFile()));
            }
        } else {
            // Without the flag, cache service or playlist, all three items are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop: {
                // STOP is sent only when the service holds this playlist, whichever track it is
                // on.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // The service goes back to the start of its current track, and the cache
                    // position of the playlist's current item is set to zero, which may differ
                    // from the displayed track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.file, 0);
                        }
                    }

                    // The displayed bar is reset only when the service is on the displayed track.
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case R.id.download: {
                // When bound, the cache service downloads directly without autoplay; otherwise a
                // DOWNLOAD intent starts the service with the file and autoplay off.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            case R.id.cancel_download: {
                // Cancelling needs the bound service; unbound, the choice does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }

            case R.id.goto_current_track: {
                // Jumps to the playlist's current track; without a current index or a playlist a
                // matching toast is shown instead.
                int errorText = R.string.no_current_track;

                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        errorText = R.string.no_current_track;
                    }
                } else {
                    errorText = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.share: {
                // Builds the shared text. Example: title T, artist A, album B and a parseable date
                // give "T (A, B, date) file"; album only gives "T (B) file"; nothing extra gives
                // "T file".
                String shareSubject = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDate = audioItem.publishDate;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPublishDate = (publishDate != null && publishDate.length() > 0);

                        // A date that cannot be parsed is left out, so a date alone that fails to
                        // parse yields "T () file".
                        if (hasArtist || hasAlbum || hasPublishDate) {
                            shareSubject = title + " (";
                            if (hasArtist) {
                                shareSubject += artist;

                                if (hasAlbum)
                                    shareSubject += ", " + album;

                                if (hasPublishDate) {
                                    Date d = DateParser.parse(publishDate);
                                    if (d != null)
                                        shareSubject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                shareSubject += album;

                                if (hasPublishDate) {
                                    Date d = DateParser.parse(publishDate);
                                    if (d != null)
                                        shareSubject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasPublishDate) {
                                Date d = DateParser.parse(publishDate);
                                if (d != null)
                                    shareSubject += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            shareSubject += ")";
                        } else {
                            // With no artist, album or date the subject is just the title, still
                            // followed by the file below.
                            shareSubject = title;
                        }

                        shareSubject += " ";

                        shareSubject += audioItem.file;
                    } else {
                        // A playlist without an item at trackIndex shares an empty subject; with
                        // no playlist the activity title is kept.
                        shareSubject = "";
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The subject is placed into the listening_to string and sent as plain text to any
                // app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
                startActivity(shareIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is filled only when a cache service and playlist are available; otherwise only
        // the header title is set.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean cacheEnabled = false;

            if (currentItem != null) {
                cacheEnabled = currentItem.isCacheable();
                if (cacheService.hasFile(getCurrentFile()))
                    cacheEnabled = false;
            }

            // A cacheable item that is not yet stored gets download, cancel and stream choices; an
            // item that is stored or not cacheable gets a plain play choice instead.
            if (cacheEnabled) {
                // Both download entries require downloadAllowed and a status that still permits a
                // download.
                if (downloadAllowed && isCacheDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                // Stream is offered only when the file is not streaming, downloading, downloaded,
                // playing or paused.
                CacheItem.CacheState cacheState = getCacheState(getCurrentFile());
                if (cacheState != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING
                        && cacheState != CacheItem.CacheState.PAUSED)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // Play is offered unless the service is playing this exact track.
                if (audioService == null || !isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind appears only when the displayed bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (cacheService.hasFile(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only when the id is not yet present, so ids already in the menu are never
     * duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title) {
        MenuItem existingItem = menu.findItem(itemId);

        if (existingItem == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Cases that end with break fall through to the analytics call below; cases that return
        // skip it.
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from matching one built earlier for the same target.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28646.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if (cacheService != null) {
                            // The pending play intent goes with the download so playback can start
                            // once the file is stored.
                            cacheService.downloadWithOptions(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        // Only this path reaches the analytics call; a missing item returns true
                        // below.
                        break;
                    }
                }
                return true;
            }

            case 12: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case 14: {
                // Forces streaming regardless of the preferred mode, while case 15 follows the
                // preference.
                playWithMode(StreamMode.STREAM);
                break;
            }

            case 15: {
                playWithMode(streamMode);
                break;
            }

            case 16: {
                // The extra check repeats pausePlayback's own condition.
                if (isCurrentPlaying())
                    pausePlayback();
                return true;
            }

            case 17: {
                if (isPlaylistActive()) {
                    intent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: {
                if (isPlaylistActive()) {
                    // Same steps as the rewind item in the options menu.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.file, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 19: {
                // Bound service deletes directly; otherwise a DELETE intent starts the cache
                // service with the file.
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The manager's current playlist replaces this one only if it is not null; a track is
        // loaded only when the intent carries TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast28646_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
                playlist = newPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A screen created without a playlist picks up the manager's current one here.
        if (playlist == null) {
            playlist = Podcast28646_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex = -1;

            // An index already set, for example restored in onCreate or kept from before onStop,
            // is reloaded; only when none is set is the intent's TRACK_INDEX used.
            int currentIndex = this.trackIndex;
            if (currentIndex != -1) {
                trackIndex = currentIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Reread on each start so preference changes take effect when returning from the
        // preferences screen.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the audio service for as long as the binding
        // lasts; it becomes a started service only when play calls startAudioService.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Already bound: the cache files are switched and merged again, as in the connection
            // callback.
            if (cacheService != null) {
                cacheService.switchCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast28646_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so one start registers each once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.ERROR");
            // Every action name listed is the full package-prefixed string the services send.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the seek bar with whatever services are bound so far; the connection callbacks
        // refresh again once they arrive.
        updateProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before cacheService is cleared below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds even when only a bind was requested, since the pending connection still needs
        // releasing.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        // Both cache flags are reset together, so the next onStart binds the cache service again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references makes later lookups find fresh views and lets progressUpdater
        // stop, since it returns when seekBar is null.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written after the base class saves its state; onCreate reads it back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Applies playback broadcasts from the audio service: state changes, position updates, track
     * changes and errors, each checked against the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.PlaybackState constant.
                String newState = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.STATE");

                int playerType = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.calsazo.MuhammadJibrelMp3.extra.CURRENT_ITEM");

                // Counts only for this player type, when the playlist's current index is the
                // displayed one and the broadcast item matches that playlist item.
                boolean isCurrent = playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem());

                if (isCurrent) {
                	// newState must be the exact name of a PlaybackState constant, or valueOf
                	// throws.
                	AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(newState);

                    boolean isPlaying = currentState == AudioService.PlaybackState.Playing;
                    setPlayPauseVisibility(isPlaying);

                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        stopBlinking();
                        showCacheState(cacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showCacheState(cacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (currentState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isCacheable()) {
                                boolean isCached = cacheService != null ? cacheService.hasFile(track.file) : false;
                                if (!isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Playing may mean the service moved to another track, so the goto item is
                    // rechecked.
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // A broadcast about another track or player shows this screen in its stopped
                    // look.
                    resetProgress();

                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE");

                if (isCurrentFile(fileName)) {
                    // Positions are milliseconds, the unit of both the seek bar and
                    // TimeFormatter.format.
                    int currentPosition = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                    // The cache keeps the latest position so the track resumes there when shown
                    // again.
                    if (cacheService != null)
                        cacheService.setProgress(fileName, currentPosition);
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for this action
            } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 when the extra is missing; loadTrack then finds no item and changes nothing.
                int trackIndex = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track in this playlist unless it is
                // already showing that index.
                if (isPlaylistActive() && trackIndex != Podcast28646_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the displayed file; broadcasts for
     * other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long downloadedBytes = intent.getLongExtra("net.calsazo.MuhammadJibrelMp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.MuhammadJibrelMp3.extra.TOTAL_BYTES", 0);

                    // A known total shows "x of y" text and the progress bar; an unknown total of
                    // zero shows only the bytes received.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts go through the same conversion before reaching the bar,
                        // which hides itself once downloaded reaches total.
                        int downloadedSize = FormatUtils.bytesToProgress(downloadedBytes);
                        int totalSize = FormatUtils.bytesToProgress(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(downloadedSize);
                            downloadProgress.setVisibility(downloadedSize < totalSize ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // A running download changes which menu items apply, so they are refreshed.
                    updateMenuItems();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Cancellation shows the CANCELLED label and hides the bar.
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A message from the downloader is shown inside error_message; without one the
                    // generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheState(CacheItem.CacheState.ERROR);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the displayed file: finished downloads, deletions,
     * cancellations, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");

                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast28646_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same: progress bar hidden, menu
                // refreshed and status set to DOWNLOADED.
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showCacheState(CacheItem.CacheState.DOWNLOADED);

                    // The cache entry is marked DOWNLOADED too, carrying the service's position
                    // when the service is on this track.
                    if (cacheService != null && playlist != null) {
                        // -1 means the service is not on this track. Then only the status is set
                        // and the stored position is kept.
                        int progress = -1;
                        if (isCurrentPlaying())
                            progress = audioService.getPosition();

                        if (progress != -1)
                            cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // "Deleted" stays in the status line for 4500 ms, then the runnable shows the
                    // playback or cache state and refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        showCacheState(cacheService.getStatus(getCurrentFile()));
                                } else if (cacheService != null) {
                                    showCacheState(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses this activity as its context rather than the receiver's
                    // context.
                    Toast.makeText(Podcast28646_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the file in the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheState(CacheItem.CacheState.ERROR);

                    updateMenuItems();
                }
            } else if ("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    // A null STATUS extra leaves the label and menu as they are.
                    String status = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.STATUS");

                    if (status != null) {
                        // The STATUS extra must be an exact CacheItem.CacheState name, or valueOf
                        // throws.
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        showCacheState(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
