/*
 * Runs a music player screen that lists a playlist of audio tracks with play, pause, seek, shuffle
 * and repeat controls. It sends commands to a bound AudioService as start intents and reads the
 * service's state directly. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Audio316957_PlaylistManager, whose result arrives through a
 * static slot plus a local broadcast. onStart binds the service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Each context menu item
 * carries the track position as its item id and the action as its group id.
 */
package net.calsazo.MuhammadJibrelMp3;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and menu callbacks, so a row tap reaches onItemSelected and a
 * long press reaches onCreateContextMenu. Every click on the control bar goes to the single
 * onClick switch, which dispatches on the view id.
 */
public class Audio316957 extends AndromoActivity
    implements View.OnClickListener, AudioItemAdapter.AdapterClickListener, AudioItemAdapter.AdapterMenuListener {

  /**
   * Delivers the in-process broadcasts from the audio service, the ringtone service and the
   * playlist manager. It is obtained in onCreate, before onStart registers any receiver with it.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Holds the last window color that onToolbarSwatchReady received other than -1. The same color
   * is also painted onto the music controls bar.
   */
  private int toolbarColor;

  /**
   * -1 means not yet resolved. onCreate fills it once from ResourceLookup, and the share handlers
   * later pass it on to get the default title.
   */
  int themeId = -1;
  /**
   * Tints play, pause, prev, next and the three text views. applyThemeColors may replace it,
   * either with a color it is given or with one taken from the toolbar theme.
   */
  private int primaryIconColor = -536870913;
  /**
   * Tints the shuffle and repeat indicators in their inactive states. applyThemeColors recomputes
   * it from primaryIconColor and the toolbar theme's secondary color.
   */
  private int indicatorColor = -536870913;

  /**
   * Shows one row per playlist track. refreshPlaylistView creates its adapter lazily, and many
   * handlers later read that adapter back, casting it to AudioItemAdapter or notifying it after
   * playlist changes.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private static boolean isFirstRun = true;

  /**
   * This screen's own playlist object, null until onCreate builds it or the playlist manager
   * delivers it, which is why so many handlers check it. onServiceConnected may replace it with
   * the service's instance when both describe the same playlist.
   */
  private Playlist playlist;

  /**
   * Records a request for the refresh spinner made before the Refresh menu item existed.
   * onCreateOptionsMenu starts the spinner once refreshItem is found, and the flag survives
   * rotation through saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the toolbar keeps the Refresh action. It is read when the options menu is
   * inflated and is true only for an expandable playlist.
   */
  private boolean needRefreshAction;
  /**
   * Set while the activity returns a non-configuration instance, and cleared again in onPause.
   */
  private boolean retainingConfig;
  /**
   * Refresh menu item, or null when the action was removed or the menu is not built yet.
   * startRefreshProgress and stopRefreshProgress swap a progress bar in and out of it.
   */
  private MenuItem refreshItem;

  /**
   * Re-read from PodcastPreferences at every onStart.
   */
  private StreamMode playerType = StreamMode.STREAM;

  /**
   * serviceBound becomes true only in onServiceConnected, while bindRequested marks a bindService
   * call still in flight. Together they stop onStart from binding twice, and they let onStop
   * unbind a connection that has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  /**
   * Takes the service instance from the binder and reconciles it with this screen's playlist. It
   * then consumes any pending auto-play request and finally applies the saved shuffle and repeat
   * icons.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Stores the service taken from the binder's serviceRef. The null checks further down allow
      // for get() returning null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Redraws the seek bar, times, title and buttons now that the service's state can be read.
      updatePlayerUi();
      // A service that is paused on this playlist restarts the blinking time display, which marks
      // a paused track.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Handles three cases. A service with no tracks takes this playlist. A service already
      // playing an equivalent playlist keeps it, and this screen adopts the service's instance. A
      // service playing anything else is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service gets this playlist from its start, with no saved position resumed.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResume(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // playlist is already playing; make sure we are using the playlist from the service
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setResume(false);

          // The adapter is pointed at the service's instance as well, so the list and the service
          // read one playlist object and its current index.
          AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // The auto-play request from the launching intent runs only once. It is cleared here, or
        // in refreshPlaylistView, whichever first has both a playlist and a bound service. As
        // there, it never interrupts: it plays only when the service is stopped, or paused on a
        // different playlist.
        boolean mayAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // An explicit track from the launching intent wins over the generic pendingAutoPlay. For
        // example, AutoPlayTrack 2 with a stopped service calls playTrack(2). Either way both
        // flags are cleared, so a later rebind does not start playback again.
        if (pendingAutoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrack(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          if (mayAutoPlay) {
            playTrack(0);
          }
          pendingAutoPlay = false;
        }
      }

      // The icons follow the modes chosen by getShuffleMode and getRepeatMode, which read the
      // saved preferences first.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared here. audioService keeps its last reference until onDestroy
      // sets it to null.
      serviceBound = false;
    }
  };

  /**
   * On connection the cache service first switches to the shared audio cache file, then merges
   * this screen's own cache file into it, in that order.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio316957_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The cache handle is cleared together with the bound flag.
      cacheHandle = null;
    }
  };
  private AudioCacheApi cacheHandle;

  /**
   * Tells whether the track arrays describe a playlist that the playlist manager must load or
   * expand, rather than one built directly. It is saved across rotation and checked in onRestart
   * and onStop.
   */
  private boolean playlistExpandable;
  /**
   * Auto-play requests, consumed by whichever of onServiceConnected and refreshPlaylistView first
   * has both a playlist and a service. A pendingAutoPlayTrack of -1 means no specific track.
   */
  private boolean pendingAutoPlay;
  private int pendingAutoPlayTrack = -1;
  /**
   * Switches for the per-track context menu entries and for the toolbar Share action. All start
   * enabled, and each is checked both when the menu is built and when an entry is chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Views cached on first lookup. onStop nulls seekBar and titleView so the next refresh finds
   * them again, and playTrack nulls titleView so the title is re-read from the service.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Shared by all instances; isParentReachable uses it to test which theme is selected.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

  /**
   * Alternates on each BlinkTimer tick. The current-time view is shown when the flag is true and
   * hidden when it is false, then the flag flips, so the time of a paused track flashes.
   */
  private boolean blinkVisible;
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays, moving the seek bar and the time text. It
   * stops posting itself once isPlaying is false or seekBar is null, and updatePlayerUi posts a
   * fresh run.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A getPosition result of -1 marks an unknown position, shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // The next run is posted on the seek bar's message queue, one second later.
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Sets the main audio layout as the content view.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Wires the views and controls, restores dialog and toolbar state from the bundle and reads the
   * auto-play extra. It then builds the playlist at once or asks the playlist manager for it, and
   * finishes by tinting the controls.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio316957_activity_title);
    // Inflates the control bar into its stub; if inflation returns nothing, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Each control gets this activity as its click listener. A missing id is skipped, so a layout
    // without that control still works.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    }
    ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    }
    // The list view is required: unlike the controls above, it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once; the share handlers later pass it to ResourceLookup for the default
    // title.
    if (themeId == -1) {
      themeId = ResourceLookup.getThemeId(this);
    }

    // Becomes true when either track info dialog was open at save time, including a fetch that was
    // still in progress.
    boolean restoredShowingTrackInfo = false;
    if (savedInstanceState != null) {
      restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredShowingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState exactly.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoredShowingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restored status text goes straight back into the title view.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restores the deferred spinner request, the Refresh action flag and the expandable flag, so
      // the toolbar matches its state before rotation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // AutoPlayTrack in the launch intent selects a track to start once a playlist and a service
    // are both ready. It is -1 when the extra is absent.
    Intent intent = getIntent();
    if (intent != null) {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // The generic auto-play request is never raised in onCreate; it starts false.
    pendingAutoPlay = false;

    // When the playlist manager is already loading or expanding, no new request is made, and the
    // playlist comes later through PlaylistManagerReceiver.
    if (!Audio316957_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio316957_track_types, R.array.Audio316957_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // On a normal start, a saved playlist up to one day old (86,400,000 ms) is allowed. When a
        // track info dialog was open or being fetched at save time, 0 is passed instead.
        long maxAgeInMilliseconds = !showingTrackInfo && !restoredShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
        loadPlaylist(maxAgeInMilliseconds);
      } else {
        // A non-expandable playlist is built synchronously from four parallel resource arrays. It
        // gets a fixed id, automatic expand mode and the saved shuffle and repeat modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio316957/playlist_0";
        builder = builder.addTracks(this, R.array.Audio316957_track_files, R.array.Audio316957_track_titles,
            R.array.Audio316957_track_descriptions, R.array.Audio316957_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Records this activity's class as the owner of the playlist.
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();

        refreshPlaylistView();
      }
    } else {
      // On a fresh start the refresh flag is derived directly. After rotation, the saved values
      // already hold it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio316957_track_types,
            R.array.Audio316957_track_files);
        // ensure that we adjust the toolbar UI accordingly
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner for an expansion that is already running; startRefreshProgress defers it
      // until the menu exists.
      if (Audio316957_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // get the initial rotation
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // Remembers the display's current rotation in displayRotation.
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take its colors from the toolbar theme. onToolbarSwatchReady
    // later repeats the tinting with the color it receives.
    applyThemeColors(-1);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Marks that a configuration handover is under way before returning the base class's instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes every transient field that onCreate reads back. pendingItem is stored only while a
   * fetch is in progress, so its absence means there is no track info retrieval to restart.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is read only while track info is showing. Otherwise no offset is
    // saved, and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Refreshes the play mode and binds the audio service once. It registers the service, ringtone
   * and playlist receivers where not yet registered, then redraws the player.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // bindRequested is set before the asynchronous connection arrives, so repeated starts do not
    // issue a second bind.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and sets the field back to null, so the next start registers it again and the pairs stay
    // balanced.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.broadcast.ERROR");

      // The default category lets broadcasts that carry it match. Intents with no category match
      // regardless.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      // register a local receiver to be notified when a ringtone has been set
      IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      // register a local receiver to be notified when the playlist manager broadcasts one of its messages
      IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Redraws the control bar from whatever service reference is currently held.
    updatePlayerUi();
  }

  /**
   * The parent activity class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Up navigation to a parent is offered only when the material theme is selected.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isThemeSelected(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio316957_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A windowColor of -1 means no swatch color, so the bar keeps its background. The text color is
   * always passed on, and a value of -1 makes applyThemeColors fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int windowColor, int primaryTextColor) {
    if (windowColor != -1) {
      toolbarColor = windowColor;
      LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
      if (lay != null) {
        lay.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(primaryTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Loads the banner again once the delayed ad load is signaled.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Inflates the options menu and pins Share to the toolbar when that action is enabled. The
   * Refresh item is kept only when needRefreshAction is set, and a spinner requested before the
   * menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // show the Share action in the toolbar if it is enabled
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Share is removed entirely when the toolbar action is disabled.
      menu.removeItem(R.id.share);
    }

    // the Refresh action is only available if the playlist is expandable
    if (needRefreshAction) {
      // Keeps the Refresh item for later spinner changes, and starts any spinner that was
      // requested earlier.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu items that match the current modes each time the menu opens. SEQUENTIAL
   * maps to Off, and any other shuffle mode maps to On.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // find and check the correct shuffle mode menu item
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // convert to corresponding submenu item ID
        int resid = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(resid);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // find and check the correct repeat mode menu item
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // convert to corresponding submenu item ID
        int resid = R.id.repeat_mode_off;
        // resid starts at Off, so a repeat mode outside these three cases checks the Off item.
        switch (repeatMode) {
          case OFF:
            resid = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            resid = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resid = R.id.repeat_mode_all;
            break;
        }
        item = submenu.findItem(resid);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Puts an indeterminate progress bar into the Refresh item when it exists. Otherwise the request
   * is remembered in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Removes the spinner and drops any deferred request. It runs when expansion finishes or fails,
   * and when the activity stops.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Handles toolbar and overflow actions. Anything not marked handled also reaches the superclass,
   * including the shuffle choices and any repeat choice made without a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track:
        // goto_current_track only shows a toast saying there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share: {
        // Builds the share text in priority order. First comes the service's now-playing text when
        // it is prepared, skipping the no_track placeholder, followed by the file of a remote
        // item. Otherwise the playlist's current item is used, and failing that the default title.
        String status = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            status = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (status.length() > 0) {
              status = status + " ";
            }
            status = status + currentItem.file;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          status = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (status.length() == 0) {
          status = getString(R.string.listening_to, ResourceLookup.getDefaultTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, status);

        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position before expanding, so the refreshed list can return to it.
        saveListState();
        expandPlaylist();

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(newMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(newMode, null);
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      // Sends the service's stop action as a start command; without a service the action still
      // counts as handled.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
    }

    return handled ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the scroll position and playlist state every time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * persisted status. EXPANDED triggers a new expansion, and SAVED triggers a load that allows
   * data up to a day old. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      // Resets the ad manager before the playlist is refreshed.
      AdManager.reset();
      PlaylistStatus persistedStatus = Audio316957_PlaylistManager.readStatus(this);
      if (persistedStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (persistedStatus == PlaylistStatus.SAVED) {
        long maxAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeInMilliseconds);
      }
    }
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
   * sync. It then unbinds, unregisters all three receivers, clears the cached views and stops the
   * spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio316957_PlaylistManager.isSavingOrExpanding(this)) {
      // request saving of the playlist by the playlist manager asynchronously
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the services, also from a bind whose connection has not arrived yet
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      // Both flags are reset so the next onStart binds again.
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these views makes later refreshes look them up again after the next start.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * Cancels a running track info fetch and drops the pending item and the service reference before
   * the base teardown.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Routes every control bar click by view id. Prev and next command the service when it is on
   * this playlist; otherwise they only move this list's cursor.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    switch (id) {
      case R.id.play:
        // Hands this playlist to the service and asks it to play the list's current index, or
        // index 0 when there is no playlist. Without a service reference, the click does nothing.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.prev:
        // When the service is not on this playlist, Previous only moves the selection and redraws
        // the list. Nothing starts playing.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }

          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            // MANUAL marks the step as user-driven for the playlist's advance rules.
            Playlist.TrackAdvanceReason reason = Playlist.TrackAdvanceReason.MANUAL;
            playlist.moveToNext(reason);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.indicator_shuffle: {
        // SHUFFLE MODE is sequential, assume they want to switch to random order of tracks
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          // Each toggle also shows a toast naming the new shuffle state.
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        // SHUFFLE MODE is not sequential, assume they want to switch to sequential order for tracks
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        // cycle to the next RepeatMode
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
        // mode.
        switch (repeatMode) {
          case OFF: {
            Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(newMode, getString(R.string.repeating_current_song));
          }
          break;
          case ONE_TRACK: {
            Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(newMode, getString(R.string.repeating_all_songs));
          }
          break;
          case ALL_TRACKS: {
            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            setRepeatMode(newMode, getString(R.string.repeat_is_off));
          }
          break;
        }
        break;
      }
    }
  }

  /**
   * A row tap plays that row's track; negative positions are ignored.
   */
  @Override
  public void onItemSelected(int position) {
    if (position < 0) {
      return;
    }

    // play the selected track
    playTrack(position);
  }

  /**
   * Builds a row's long-press menu. Each entry takes the row position as its item id and its
   * action as its group id, which onContextItemSelected decodes. Track info appears only for a
   * non-null item, and the ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_VIEW_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && hasCellularRadio()) {
      menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Reads the row position back from the item id and dispatches on the group id. An id equal to
   * NO_POSITION goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if (position == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(menuItem);
    }

    boolean handled = true;

    switch (menuItem.getGroupId()) {
      case MENU_GROUP_VIEW_INFO:

        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            // cache this here in case configuration changes while getting track info
            pendingItem = item;

            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }

        break;
      case MENU_GROUP_RINGTONE: {
        if (ringtoneMenuEnabled) {
          // Setting a sound first needs permission to modify system settings. When writing is
          // already allowed, the storage permission step follows. Otherwise the write settings
          // prompt stores the request so it can resume later.
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
          }
        }
      }
      break;
      case MENU_GROUP_NOTIFICATION: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
          }
        }
      }
      break;
      case MENU_GROUP_ALARM: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_GROUP_ALARM, position);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
          }
        }
      }
      break;
      case MENU_GROUP_SHARE: {
        if (shareMenuEnabled) {
          // Shares the chosen row's text from buildNowPlayingText, falling back to the default
          // title when that text is empty.
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String status = buildNowPlayingText(audioItem);
              if (status.length() == 0) {
                status = getString(R.string.listening_to, ResourceLookup.getDefaultTitle(this, themeId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, status);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;
      case MENU_GROUP_CACHE: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          // Only remote, non-live items are downloaded. A play intent for this track, carrying the
          // playlist id, manager prefix, title and a pending load intent for the saved playlist
          // file, is wrapped in a PendingIntent for the cache service.
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next(), so the two
            // are kept as separate intents.
            int primaryId = RequestCodes.next();

            Playlist resultPlaylist = playlist;
            String title = item.title;
            Intent primaryIntent = new Intent("net.calsazo.MuhammadJibrelMp3.audio.action.PLAY", null, this, AudioService.class);
            primaryIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", position);
            primaryIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 0);
            if (resultPlaylist != null) {
              primaryIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_ID", resultPlaylist.id);
            }
            primaryIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Audio316957_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              primaryIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TITLE", title);
            }
            Intent playlistLoadIntent = Audio316957_PlaylistManager.createLoadIntent(this, "Audio316957_playlist.json");
            primaryIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
            PendingIntent notificationIntent = PendingIntent.getService(this, primaryId, primaryIntent, 0);
            // Uses the bound cache service directly when it is available. Otherwise it starts the
            // service with a DOWNLOAD intent that carries the same URI and autoplay intent.
            if (notificationIntent != null) {
              // download the audio and start playback once it is available
              if (audioCacheService != null) {
                audioCacheService.downloadWithOptions(item.file, false, true, notificationIntent);
              } else {
                Intent downloadIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", item.file);
                downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT", notificationIntent);
                startService(downloadIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      case MENU_GROUP_QUEUE_DOWNLOAD: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // Queues a download without autoplay, making the same choice between the bound service
            // and a start intent as the cache case.
            if (audioCacheService != null) {
              audioCacheService.download(item.file, false);
            } else {
              Intent downloadIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", item.file);
              downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
      }
      break;
      case MENU_GROUP_STOP_DOWNLOAD: {
        // Cancelling needs the bound cache service; without it, the choice is ignored.
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.file);
          }
        }
      }
      break;
      // Play and Resume both go through playTrack, which resets startPosition to 0.
      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME: {
        playTrack(position);
      }
      break;
      case MENU_GROUP_PAUSE: {
        // Pause acts only when the service holds this playlist and this row is its current track.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setResume(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;
      case MENU_GROUP_STOP: {
        // Stop follows the same rule as Pause.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setResume(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;
      // Resets this row's saved progress to 0. For the track the service is on, it also seeks back
      // to the start. The list is redrawn only when something was actually reset.
      case MENU_GROUP_STOP_PLAYING: {
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackKey(position), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getTrackKey(position), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
      // Deletes the cached copy, through the bound cache service or a DELETE intent.
      case MENU_GROUP_DELETE: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item.file);
            } else {
              Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", item.file);
              startService(intent);
            }
          }
        }
      }
      break;
      default:
        // Unknown groups go to the superclass, and its result is returned.
        handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  /**
   * Completes the storage permission request; the request code is the menu group. Groups 1 and 2
   * map to ringtone types 1 and 2, and group 3 (alarm) maps to type 4. The pending group and index
   * are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case MENU_GROUP_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(menuItemIndex, RINGTONE_TYPE_RINGTONE);
        }
        break;
      }
      case MENU_GROUP_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(menuItemIndex, RINGTONE_TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_GROUP_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(menuItemIndex, RINGTONE_TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    menuItemIndex = -1;
  }

  /**
   * Handles the return from the system write settings screen. If writing is now allowed and a
   * request is pending, the storage step runs with the stored group and position. Otherwise the
   * pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case MENU_GROUP_WRITE_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && menuItemIndex != -1) {
            requestStoragePermission(pendingRequestCode, menuItemIndex);
          }
        } else {
          pendingRequestCode = -1;
          menuItemIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds the two managed dialogs. One shows track info, and its OK or cancel clears
   * showingTrackInfo. The other is an indeterminate progress dialog whose cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Keeps the inflated view in trackInfoView, so onPrepareDialog and onSaveInstanceState can
        // reach its fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // the track info is no longer showing
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // the track info is no longer showing
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running task is cancelled. removeDialog discards the managed dialog, so the
            // next request builds a fresh one.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progress;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Fills a dialog each time it is shown. Track info has five sections (artist, album, year,
   * stream status and description), each shown with its heading and divider only when its text is
   * non-empty. The fetch dialog starts whichever task suits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {

          TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            // An empty or missing title falls back to the track_has_no_title string.
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              // restore scroll position of scrollview across device rotation in onPrepareDialog()
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted, so it runs after the view has handled the newly set text
              // rather than at once.
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // The pending item selects the fetch. Live streams query the remote stream info, local
        // assets read tags through an AssetFileDescriptor, and other files are read from their
        // URL. Without a pending item, the dialog closes with a no_track toast.
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          if (item.type.isLiveStream()) {
            // A stream whose file equals lastBadHtml skips the remote query and shows empty
            // metadata at once.
            if (isNewBadHtml(item.file)) {
              pendingItem = item;
              RemoteTrackInfoTask.Listener observer = new TrackInfoListener(this, item);
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(observer);
              infoTask = task;
              task.execute(new String[]{item.file});
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingItem = item;
            // Shared by the asset and URL tasks. It clears the fetch state and closes the progress
            // dialog, then fills the fields from the tags, falling back to the item's title and
            // description or to empty strings. Finally it opens the info dialog scrolled to the
            // top.
            LocalTrackInfoTask.Observer observer = new LocalTrackInfoTask.Observer() {
              @Override
              public void retrievalComplete(AudioItem.AudioMetadata metadata) {
                infoTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ?
                    metadata.title : item.title;
                trackInfoAlbum = metadata.album != null && metadata.album.length() > 0 ?
                    metadata.album : "";
                trackInfoArtist = metadata.artist != null && metadata.artist.length() > 0 ?
                    metadata.artist : "";
                trackInfoYear = metadata.date != null && metadata.date.length() > 0 ?
                    metadata.date : "";
                trackInfoShoutcast = "";
                trackInfoDescription = metadata.comment != null && metadata.comment.length() > 0 ?
                    metadata.comment : item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            if (item.isAsset()) {
              LocalTrackInfoTask task = new LocalTrackInfoTask(observer);
              infoTask = task;
              try {
                String fileName = item.file;
                // Asset paths are relative to the playlist folder when it has one, for example
                // folder "a" and uri "b.mp3" give "a/b.mp3". A dialog restored before the playlist
                // has loaded takes the asset root.
                String folderName = playlist != null ? playlist.folder : null;
                if (folderName != null && !"".equals(folderName)) {
                  fileName = folderName + "/" + fileName;
                }

                // A missing asset, or one that openFd cannot open, lands in the catch below, which
                // clears the fetch and reports the error.
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                // The dialog removal and the toast are posted to the handler rather than done
                // inside onPrepareDialog.
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast toast = Toast.makeText(Audio316957.this, R.string.unable_to_read_podcast_metadata, Toast.LENGTH_LONG);
                      if (toast != null) {
                        toast.show();
                      }
                    }
                  });
                }
              }
            } else {
              UrlTrackInfoTask task = new UrlTrackInfoTask(observer);
              infoTask = task;
              task.execute(new String[]{item.file});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast toast = Toast.makeText(Audio316957.this, R.string.no_track, Toast.LENGTH_SHORT);
                if (toast != null) {
                  toast.show();
                }
              }
            });
          }
        }

        break;
    }
  }

  // shows the track info dialog for a live stream with its metadata
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Clears the fetch state at once, but posts the dialog switch to the handler's thread. The
    // info dialog opens scrolled to the top.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Fills the track info fields for a stream. With metadata, the title becomes the item title, two
   * line separators and the song title, so "Radio" and "Tune" give Radio, a blank line, then Tune.
   * The status block then lists online state, listeners, peak, maximum and bitrate. Artist, album
   * and year are always blanked.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    // The comparison is by reference, against the instance that TrackMetadata.empty() returns.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * A device counts as having a radio when its phone type is not NONE. When the telephony service
   * is unavailable, one is assumed.
   */
  private boolean hasCellularRadio() {
    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr != null) {
      return mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Setting a sound requires external storage in the mounted state.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shows a prompt whose OK and Cancel share one listener, which tells them apart by its which
   * argument. Dismissing it by back or an outside touch goes to the cancel listener.
   */
  private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener,
                             DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(prompt)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * The second step of the sound flow. The group and position are stored first, so the permission
   * result can finish the job. Without the permission it asks for it, after a rationale dialog if
   * the system suggests one. With the permission, it sets the sound at once and clears the pending
   * state.
   */
  private void requestStoragePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    menuItemIndex = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio316957.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    menuItemIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                menuItemIndex = -1;
              }
            }
        );
      } else {

        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
      }
    } else {
      switch (requestCode) {
        case MENU_GROUP_RINGTONE: {
          setRingtone(position, RINGTONE_TYPE_RINGTONE);
          break;
        }
        case MENU_GROUP_NOTIFICATION: {
          setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
          break;
        }
        case MENU_GROUP_ALARM: {
          setRingtone(position, RINGTONE_TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      menuItemIndex = -1;
    }
  }

  /**
   * True when there is a file and it differs from lastBadHtml. A null file never counts as new.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Before VERSION_CODES.M, writing system settings needs no runtime grant, so the check returns
   * true.
   */
  private boolean canWriteSettings() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {

      return true;
    }
  }

  /**
   * The first step when writing settings is not yet allowed. It stores the request, then offers
   * the system settings screen for this package. The result comes back in onActivityResult under
   * MENU_GROUP_WRITE_SETTINGS_PERMISSION.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {

    pendingRequestCode = requestCode;
    menuItemIndex = position;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.calsazo.MuhammadJibrelMp3"));
                startActivityForResult(intent, MENU_GROUP_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                menuItemIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            menuItemIndex = -1;
          }
        }
    );
  }

  /**
   * Builds the share text. The title comes first, then album, artist and year in parentheses,
   * separated by commas and skipping empty parts, then the file for a remote item. For example,
   * title T, album A and year Y with no artist give "T (A, Y)". Without a title the file stands
   * alone, and the result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.publishDate;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        text = item.title;
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.file;
        }
      } else {
        String link = item.file;
        if (link != null && link.length() > 0) {
          text = item.file;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Maps a ringtone type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName = "";

    switch (ringtoneType) {
      case RINGTONE_TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);
        break;
      case RINGTONE_TYPE_NOTIFICATION:
        ringtoneTypeName = getString(R.string.notification_sound);
        break;
      case RINGTONE_TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
    }

    return ringtoneTypeName;
  }

  /**
   * Checks, in order, for mounted storage, a playlist, a valid index, a non-live item and, for the
   * ringtone type only, a phone radio. Each failure shows a toast and stops. Otherwise the item,
   * the playlist folder and the type go to SetRingtoneService.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        } else if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // hand the item to the ringtone service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Yields the lower-cased type name followed by _event.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Also stores the text in statusText, which is saved across rotation and compared against
   * no_track elsewhere.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Looks the view up once and caches it; each text setter below works the same way.
   */
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Makes position current in this playlist. Only if the adapter has an item there and a service
   * exists does it give the service this playlist and send a play intent for that index. With no
   * binding yet it binds using the same intent; otherwise it redraws the player at once.
   */
  private void playTrack(int position) {
    if(playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", position);
      startService(intent);

      // Forces updatePlayerUi to take the title from the service again, instead of keeping the old
      // one.
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Re-reads the seek bar and redraws the control bar from the service. The controls are live only
   * while the service holds this playlist. Otherwise everything resets to 0:00 and no_track, the
   * Play button shows and the list is redrawn.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when no title view is cached, no status is known, or the
          // status still shows no_track.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Restarts the once-a-second progress loop, which ends by itself when playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }

        // A drag by the user seeks the service only while it is on this playlist, but the time
        // label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shows exactly one of Play and Pause. Pause shows only when playback is running and the service
   * is on this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the service holds a playlist that isSameAs this screen's. The receiver, the seek bar
   * and the prev and next buttons all test it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Applies service broadcasts to the control bar, and ignores every one of them while the service
   * plays another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.STATE");
        intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE", 0);
        // STATE must carry a PlaybackState name; valueOf throws for null or unknown text.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Stopped clears the time, shows Play and blanks the title unless it already shows
          // no_track. Preparing shows the upcoming title and Pause. Playing redraws everything.
          // Paused shows Play and starts blinking.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
        }
        // The list is redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int pos = intent.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, any other text blanks the title
        // instead, unless the title already shows no_track.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);

      } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("net.calsazo.MuhammadJibrelMp3.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title unchanged.
        String msg = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Places this playlist in the manager's static slot before starting the SAVE request for the
   * JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.action.SAVE", null, this, Audio316957_PlaylistManager.class);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", "Audio316957_playlist.json");
    Audio316957_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPlayerPrefs() {
    return getSharedPreferences("net.calsazo.MuhammadJibrelMp3.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF. A stored name that is not a RepeatMode makes
   * valueOf throw.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs = getPlayerPrefs();
    Playlist.RepeatMode repeatMode = prefs != null ?
        Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    return repeatMode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences prefs = getPlayerPrefs();
    Playlist.ShuffleMode shuffleMode = prefs != null ?
        Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    return shuffleMode;
  }

  /**
   * The preferences take priority. The playlist, then the service and finally OFF are used only
   * when no preferences object is available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Chooses the repeat glyph and tint. OFF gets the inactive indicator color, ONE_TRACK gets the
   * single-track glyph, and both active modes get the primary icon color from the filter set after
   * the switch.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int tintColor;
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tintColor = indicatorColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tintColor = primaryIconColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          tintColor = primaryIconColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and to this playlist, then updates the icon and commits the
   * mode to preferences. A toast shows displayString when it is non-empty; menu calls pass null
   * and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (displayString != null && displayString.length() > 0) {
      showToast(displayString);
    }
  }

  /**
   * Follows the same priority as getRepeatMode, with SEQUENTIAL as the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int tintColor;
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tintColor = indicatorColor;
          break;
        case SHUFFLE:
          tintColor = primaryIconColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shuffles this playlist when SHUFFLE is chosen. The service's playlist gets the mode too. It is
   * shuffled only when there is no local playlist or hasSameTracks reports different tracks. The
   * mode is then committed to preferences, and a toast follows when displayString is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayString) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (displayString != null && displayString.length() > 0) {
      showToast(displayString);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAgeInMilliseconds as the
   * allowed age. The outcome is handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.action.LOAD", null, this, Audio316957_PlaylistManager.class);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", "Audio316957_playlist.json");
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(intent);
  }

  /**
   * Publishes an empty starting playlist with this screen's id and modes through the manager's
   * static slot. It then starts EXPAND with the four track resource arrays, the save file and the
   * save-after flag, and shows the spinner until EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio316957_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Audio316957/playlist_0";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist initialPlaylist = builder.build();

    Audio316957_PlaylistManager.setCurrentPlaylist(initialPlaylist);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316957_track_files);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316957_track_titles);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316957_track_descriptions);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316957_track_types);
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.FILENAME", "Audio316957_playlist.json");
    intent.putExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll. Any auto-play request is consumed under the same rule as onServiceConnected: it
   * plays only when the service is stopped, or paused on another playlist.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {

      AudioItemAdapter adapter = new AudioItemAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316957);

      recyclerView.setAdapter(adapter);

    } else {
      AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();
    if (playlist != null && audioService != null) {
      if (pendingAutoPlayTrack >= 0) {
        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingCurrentPlaylist)) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playingCurrentPlaylist)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
   * private preferences. The playlist state and current index are stored with it.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

          if (playlist != null) {
            // save Playlist state so that a user can come back to the correct place in the app if the service has been destroyed
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls back to the stored row, or to row 0 when none was stored.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stops only once the time view is known, and leaves the view visible afterwards.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reuses one Toast, so a new message replaces the text of the one already showing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  /**
   * A foregroundColor of -1 means no color was given, so the primary color is taken from the
   * toolbar theme when one is set. The indicators use the theme's secondary color, with the
   * primary as fallback. Play, pause, prev, next and the three text views take the primary color,
   * while shuffle and repeat take the indicator color.
   */
  private void applyThemeColors(int foregroundColor) {
    if (foregroundColor == -1) {
      int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        foregroundColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainStyles(this, toolbarTheme));
        primaryIconColor = foregroundColor;
      }
    } else {
      primaryIconColor = foregroundColor;
    }
    indicatorColor = primaryIconColor;

    int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyles(this, toolbarTheme), primaryIconColor);
    }

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(primaryIconColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(primaryIconColor);
    }
    icon = (ImageView) findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

    }

    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(primaryIconColor);
    }
  }

  /**
   * Created on the thread that constructs the activity, so posted runnables run on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Saved across rotation under LastBad7Html and compared by isNewBadHtml.
   */
  volatile String lastBadHtml;

  /**
   * Reconciles the cache index with the playlist in the background. A kept item whose file is
   * missing loses its flag, and a downloaded item is flagged as kept if its file exists or reset
   * to NONE if not. Queued items are downloaded when allowed, and stale PLAYING or STREAMING marks
   * become STOPPED. activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio316957 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean playlistChanged = false;

      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean canQueueFiles = NetworkPolicy.canQueueDownloads();

        // When the service exists, its current item is compared with each row. AudioItem.empty()
        // stands in for that item while the service plays another playlist.
        if (activity.audioService != null) {
          boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem playerItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int i = 0;
          int count = activity.playlist.size();
          // The loop stops early once the task is cancelled, as onStop does.
          for (; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String sourceUri = item.file;
              boolean currentPlayerFile = item.isSameAs(playerItem);

              // if the file is in the cache index...
              boolean isCached = activity.audioCacheService.isCached(sourceUri);
              if (isCached) {
                CacheItem cachedItem = activity.audioCacheService.getItem(sourceUri);

                // the file is kept in the cache, so see if the associated file exists...
                if (cachedItem.keep) {
                  // A file counts as present only when its name is non-empty and a file exists at
                  // the cache service's path for it.
                  boolean fileExists = activity.audioCacheService != null && cachedItem.fileName != null &&
                      cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setFlag(sourceUri, false);
                    playlistChanged = true;
                  }
                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = activity.audioCacheService != null && cachedItem.fileName != null &&
                      cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                  if (fileExists) {
                    activity.audioCacheService.setFlag(sourceUri, true);
                  } else {
                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }

                CacheItem.CacheState state = cachedItem.state;
                // A queued entry is downloaded only when NetworkPolicy allows queuing and the item
                // is remote and not live.
                if (canQueueFiles && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.file, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on a row the service is not on becomes STOPPED.
                  if (!playingCurrentPlaylist || !currentPlayerFile) {
                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                    playlistChanged = true;
                  }
                }
              }

              // The row the service is on is marked STREAMING or PLAYING while it plays, or PAUSED
              // while it is paused.
              if (playingCurrentPlaylist && currentPlayerFile) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                  }
                  playlistChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        }
        // without the audio service, only validate the files in the cache index
        else {
          int i = 0;
          int count = activity.playlist.size();
          for (; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String sourceUri = item.file;
              boolean isCached = activity.audioCacheService.isCached(sourceUri);
              if (isCached) {
                CacheItem cachedItem = activity.audioCacheService.getItem(sourceUri);
                if (cachedItem.keep) {
                  boolean fileExists = activity.audioCacheService != null && cachedItem.fileName != null &&
                      cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setFlag(sourceUri, false);
                    playlistChanged = true;
                  }
                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = activity.audioCacheService != null && cachedItem.fileName != null &&
                      cachedItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                  if (fileExists) {
                    activity.audioCacheService.setFlag(sourceUri, true);
                  } else {
                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }
              }
            }
          }
        }
      }
      // True if any index entry changed; onPostExecute then redraws the list unless the task was
      // cancelled.
      return playlistChanged;
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean playlistChanged = (Boolean) result;

      if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  private static final int MENU_GROUP_VIEW_INFO = 6;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private CacheSyncTask cacheTask;
  /**
   * Rotation read in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * The menu group and row waiting on a permission answer; both are -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int menuItemIndex = -1;

  private View trackInfoView;

  private String statusText;

  /**
   * Managed dialog ids used with showDialog and removeDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write settings screen, kept apart from the group codes 1 to 3.
   */
  private static final int MENU_GROUP_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * The running track info task, cancelled by the dialog's cancel listener and by onDestroy.
   */
  CancellableTask infoTask;

  /**
   * The track whose info is being fetched. It is saved across rotation so the fetch can start
   * again.
   */
  AudioItem pendingItem;
  int trackInfoScrollY;

  /**
   * Text shown in the track info dialog, kept across rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;

  // hands a newly loaded playlist to the service, keeping the current track of a playing playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    // The service is changed only when it has no playlist, already holds this screen's playlist,
    // or holds one that isSameAs matches to the new one. Any other playlist the service is
    // playing is left alone by the early return below.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the service's index when it still points at the item being played. Otherwise the
          // playing item is looked up in the new playlist, first as an item and then by file. For
          // example, index 3 pointing at X while Y plays, with Y at position 5 in the new list,
          // gives 5.
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfFile(currentAudioItem.file);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new playlist takes the service's playback state before it is handed over.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      // startPosition is reset to 0 with the new playlist.
      audioService.startPosition = 0;
    }
  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED install the playlist from the
   * manager's static slot, NOT_LOADED starts an expansion, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Decided before the playlist is replaced: the service is updated only if it has no
        // playlist or holds one that matches the old screen playlist.
        boolean notifyServiceOfPlaylistUpdate = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          notifyServiceOfPlaylistUpdate = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio316957_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The saved shuffle and repeat modes override those in the loaded data.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // load the playlist into the list
          refreshPlaylistView();

          // update the shuffle and repeat indicators
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // persist the playlist
          savePlaylist();

          if (notifyServiceOfPlaylistUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing saved playlist leads to building one by expansion.
        expandPlaylist();
      } else if ("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean notifyServiceOfPlaylistUpdate = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          notifyServiceOfPlaylistUpdate = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio316957_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // load the newly expanded playlist into the list
          refreshPlaylistView();

          // update the shuffle and repeat indicators
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (notifyServiceOfPlaylistUpdate) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops once the expansion result has been handled, even when no playlist came
        // back.
        stopRefreshProgress();
      } else if ("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.calsazo.MuhammadJibrelMp3.Audio316957.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // STATUS must name a PlaylistStatus; only ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }

  }

  /**
   * Context menu group ids. RINGTONE, NOTIFICATION and ALARM also serve as permission request
   * codes, so they must stay distinct from the write settings code 50.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_CACHE = 11;
  private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
  private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_STOP_PLAYING = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Ringtone type values passed to SetRingtoneService; note that ALARM is 4 while its menu group
   * is 3.
   */
  private static final int RINGTONE_TYPE_RINGTONE = 1;
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  private static final int RINGTONE_TYPE_ALARM = 4;

}
