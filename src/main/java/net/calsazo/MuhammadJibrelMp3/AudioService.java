/*
 * Plays one playlist at a time and tells in-process receivers what it does. Screens bind for
 * direct calls (setPlaylist, setActive, seekTo) and send action intents through startService. play
 * chooses the track, and startTrack builds a fresh MediaPlayer and chooses its source. From then
 * on the MediaPlayer callbacks drive the state. setState is the single point that writes state: it
 * mirrors it into the playlist, broadcasts it, toggles the foreground notification and starts or
 * stops the position ticker. A PLAY for an unknown playlist id is parked in pendingPlay until the
 * playlist manager hands the loaded list back through the static hooks, which hop to the main
 * thread.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it (setPlaylist) with one MediaPlayer. The screens bind to it
 * and drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents sent with startService, so it keeps
 * playing after they unbind. Every change is reported with local broadcasts. An asset plays from
 * the APK, a track the download cache holds plays from its file, and anything else plays from its
 * url (a remote track streams).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Preparing moves to Playing in onPrepared; Paused may be entered from Playing or from
   * Preparing; Stopped always follows release of the player.
   */
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  /**
   * Screens get these through the get...Action methods and send them with startService;
   * onStartCommand matches them exactly.
   */
  private static final String ACTION_PLAY = "net.calsazo.MuhammadJibrelMp3.audio.action.PLAY";
  private static final String ACTION_PAUSE = "net.calsazo.MuhammadJibrelMp3.audio.action.PAUSE";
  private static final String ACTION_STOP = "net.calsazo.MuhammadJibrelMp3.audio.action.STOP";
  private static final String ACTION_PREVIOUS = "net.calsazo.MuhammadJibrelMp3.audio.action.PREVIOUS";
  private static final String ACTION_NEXT = "net.calsazo.MuhammadJibrelMp3.audio.action.NEXT";

  /**
   * Sent with LocalBroadcastManager, so only receivers in this process see them.
   */
  private static final String BROADCAST_STATE_CHANGED = "net.calsazo.MuhammadJibrelMp3.broadcast.STATE_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.calsazo.MuhammadJibrelMp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "net.calsazo.MuhammadJibrelMp3.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "net.calsazo.MuhammadJibrelMp3.broadcast.ERROR";

  private static final String EXTRA_TRACK_INDEX = "net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX";
  private static final String EXTRA_SEEK_TO = "net.calsazo.MuhammadJibrelMp3.extra.SEEK_TO";
  private static final String EXTRA_PLAYER_TYPE = "net.calsazo.MuhammadJibrelMp3.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.calsazo.MuhammadJibrelMp3.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_STATE = "net.calsazo.MuhammadJibrelMp3.extra.STATE";
  private static final String EXTRA_CURRENT_ITEM = "net.calsazo.MuhammadJibrelMp3.extra.CURRENT_ITEM";
  private static final String EXTRA_SEEK_POSITION = "net.calsazo.MuhammadJibrelMp3.extra.SEEK_POSITION";
  private static final String EXTRA_FILE = "net.calsazo.MuhammadJibrelMp3.extra.FILE";
  private static final String EXTRA_NOW_PLAYING_TEXT = "net.calsazo.MuhammadJibrelMp3.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE";

  /**
   * The channel is created in onCreate on Android O and later; the notification id is reused, so
   * each startForeground replaces the same notification.
   */
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;
  /**
   * One POSITION_CHANGED per second while the ticker runs.
   */
  private static final long POSITION_INTERVAL_MS = 1000;

  /**
   * The running instance, for the playlist managers' static hooks. They call from their worker
   * thread, hence volatile.
   */
  private static volatile AudioService instance;

  /**
   * Index in the service's playlist of the track loaded in the player (the playlist's own current
   * index can be moved by a screen before it sends PLAY).
   */
  public int currentIndex = -1;
  /**
   * Reported as PLAYER_TYPE in STATE_CHANGED: 0 for Audio316957, 2 for the podcast screens. A PLAY
   * intent with PLAYER_TYPE sets it too.
   */
  public int playerType;
  /**
   * Position (ms) at which a PLAY of a new track starts when the intent has no SEEK_TO.
   */
  public int startPosition;

  private Playlist playlist;
  private MediaPlayer player;
  /**
   * Set only in onPrepared and cleared only in releasePlayer; it guards every call that needs a
   * prepared player.
   */
  private boolean prepared;
  /**
   * streaming and fromCache are reset by each startTrack and then set by the chosen source.
   */
  private boolean streaming;
  private boolean fromCache;
  /**
   * Applied in onPrepared only when greater than 0.
   */
  private int pendingSeek;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * play sets it back to true after every PLAY, so setResume(false) affects one PLAY only.
   */
  private boolean resume = true;
  /**
   * Cleared when a different playlist is set, until the screen showing it calls setActive(true).
   */
  private boolean active;

  // a PLAY for a playlist the service does not hold yet, waiting for that playlist to be loaded
  private Intent pendingPlay;

  /**
   * The ticker and the playlist hand-over both run on the main looper, so the fields above are
   * only touched from the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;

  /**
   * Runs only while playing and active; updatePositionTicker starts and stops it.
   */
  private final Runnable positionTicker = new Runnable() {
    @Override
    public void run() {
      sendPosition(getPosition());
      // Reposts itself; only removeCallbacks in updatePositionTicker ends the loop.
      handler.postDelayed(this, POSITION_INTERVAL_MS);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // onDestroy clears it only while it still points to this instance, so a newer instance is not
    // wiped by an older one.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Channels exist from API 26 on; IMPORTANCE_LOW shows the notification without sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  /**
   * The START intent's PLAYER_TYPE is not read here: Android calls onBind once for all equal
   * intents, so it would not follow the screen that binds. playerType follows the PLAY intents and
   * the screens' own writes.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent counts as no action and does nothing.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      play(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      // stopPlayback is skipped when already stopped, which avoids a second Stopped broadcast;
      // stopSelf then ends the started service once no screen is bound.
      if (state != PlaybackState.Stopped) {
        stopPlayback();
      }
      stopSelf();
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        // The result of moveToPrevious is not checked; the track at the playlist's current index
        // always restarts from 0, even when it is the same track.
        playlist.moveToPrevious();
        startTrack(playlist.getCurrentIndex(), 0);
      }
    } else if (ACTION_NEXT.equals(action)) {
      // When moveToNext returns false, the player is left as it is.
      if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL)) {
        startTrack(playlist.getCurrentIndex(), 0);
      }
    }
    // The system does not restart the service by itself after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (state != PlaybackState.Stopped) {
      stopPlayback();
    }
    pendingPlay = null;
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * A newer copy of the playlist being played (same id) is taken over, and the track being played
   * keeps playing at its index in the copy. Any other playlist, or a copy without that track, stops
   * playback first.
   */
  public void setPlaylist(Playlist newPlaylist) {
    // The same object is not re-applied, so the active flag and the playback stay as they are.
    if (newPlaylist == playlist) {
      return;
    }
    boolean samePlaylist = playlist != null && playlist.isSameAs(newPlaylist);
    int index = newPlaylist != null ? newPlaylist.getCurrentIndex() : -1;
    if (state != PlaybackState.Stopped) {
      AudioItem item = getCurrentItem();
      // Example: track file X plays at index 3 and the newer copy holds X at index 5, so index
      // becomes 5 and the copy's current index is moved there; the player keeps running.
      int itemIndex = samePlaylist && item != null ? newPlaylist.indexOfFile(item.file) : -1;
      if (itemIndex != -1) {
        index = itemIndex;
        newPlaylist.setCurrentIndex(index);
      } else {
        stopPlayback();
      }
    }
    // a screen shows the progress of its own playlist only
    if (!samePlaylist) {
      active = false;
    }
    playlist = newPlaylist;
    // When stopped, currentIndex takes the new playlist's own current index, or -1 without a
    // playlist.
    currentIndex = index;
    if (playlist != null) {
      // The screens read this field, so a fresh copy must get the live state.
      playlist.state = state;
    }
  }

  public static void onPlaylistLoaded(Playlist loadedPlaylist) {
    handOver(loadedPlaylist, true);
  }

  /**
   * The managers pass the playlist they built. It is taken only when it holds the track being
   * played, so a list that has lost that track never replaces the one playing.
   */
  public static void onPlaylistExpanded(Playlist expandedPlaylist) {
    handOver(expandedPlaylist, false);
  }

  private static void handOver(final Playlist newer, final boolean loaded) {
    // Read once, so the check inside the Runnable compares against the instance that existed when
    // the hook was called.
    final AudioService service = instance;
    if (service != null && newer != null) {
      // The managers call from a worker thread, so the work is posted to the main handler; if the
      // service was destroyed or replaced meanwhile, instance no longer matches and the playlist
      // is dropped.
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          if (instance == service) {
            service.takeNewerPlaylist(newer, loaded);
          }
        }
      });
    }
  }

  private void takeNewerPlaylist(Playlist newer, boolean loaded) {
    // play(pendingPlay) now finds the ids equal, so it plays the intent instead of waiting again.
    if (loaded && pendingPlay != null && newer.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
      setPlaylist(newer);
      play(pendingPlay);
    } else if (playlist != null && newer != playlist && playlist.isSameAs(newer)) {
      // With currentIndex -1 there is no item, so nothing is taken.
      AudioItem item = playlist.getItem(currentIndex);
      if (item != null && newer.indexOfFile(item.file) != -1) {
        setPlaylist(newer);
      }
    }
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /**
   * True while the player is prepared, so position and duration are live.
   */
  public boolean isPrepared() {
    return prepared;
  }

  public boolean isStreaming() {
    return streaming && state != PlaybackState.Stopped;
  }

  public boolean isPlayingFromCache() {
    return fromCache && state != PlaybackState.Stopped;
  }

  /**
   * Position in ms, -1 when unknown.
   */
  public int getPosition() {
    // player is non-null whenever prepared is true, because releasePlayer clears both together.
    return prepared ? player.getCurrentPosition() : -1;
  }

  /**
   * Duration in ms, -1 when unknown.
   */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  /**
   * Before the player is prepared the position is kept and applied once it is.
   */
  public void seekTo(int millis) {
    if (prepared) {
      player.seekTo(millis);
    } else if (player != null) {
      // With no player (stopped), the seek is dropped.
      pendingSeek = millis;
    }
  }

  /**
   * The item playing, preparing or paused in the player. Once stopped, or with a playlist but no
   * track, it is AudioItem.empty(), which the screens read without a check; null only without a
   * playlist.
   */
  public AudioItem getCurrentItem() {
    if (playlist == null) {
      return null;
    }
    // getItem gives null for an index outside the playlist, which also covers -1.
    AudioItem item = state != PlaybackState.Stopped ? playlist.getItem(currentIndex) : null;
    return item != null ? item : AudioItem.empty();
  }

  /**
   * The title of the track (its file when it has none) while one is loaded, else "".
   */
  public String getNowPlayingText() {
    AudioItem item = getCurrentItem();
    // item is null here only without a playlist.
    if (state == PlaybackState.Stopped || item == null) {
      return "";
    }
    return getTrackName(item);
  }

  public int getPlayerType() {
    return playerType;
  }

  /**
   * false: the next PLAY of the track in the player starts it at startPosition (or SEEK_TO) instead
   * of where it was paused. It applies to that one PLAY.
   */
  public void setResume(boolean resume) {
    this.resume = resume;
  }

  /**
   * true: a screen shows this playlist's progress, so POSITION_CHANGED is sent every second while
   * playing.
   */
  public void setActive(boolean active) {
    this.active = active;
    updatePositionTicker();
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * A PLAY carrying the id of a playlist the service does not hold (the autoplay intent sent after
   * a download) first has that playlist loaded. Otherwise TRACK_INDEX is played; an invalid index
   * falls back to the track in the player, then to the first. The track in the player resumes
   * where it was paused unless setResume(false) or SEEK_TO says otherwise.
   */
  private void play(Intent intent) {
    // Without PLAYER_TYPE, the previous value is kept.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // A PLAY that names no playlist id always uses the playlist the service holds.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      waitForPlaylist(intent);
      return;
    }
    // This PLAY supersedes any intent still waiting for its playlist.
    pendingPlay = null;
    if (playlist == null) {
      return;
    }
    // Example: TRACK_INDEX 7 in a 5-track list gives no item, so index falls back to currentIndex
    // 2; if currentIndex is -1, index becomes 0. In an empty playlist index 0 is also invalid, and
    // startTrack returns without playing.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    if (playlist.getItem(index) == null) {
      index = currentIndex;
    }
    if (playlist.getItem(index) == null) {
      index = 0;
    }
    boolean hasSeek = intent.hasExtra(EXTRA_SEEK_TO);
    int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
    // The track already in the player is not reloaded: only a seek and a restart from Paused
    // apply, and Playing stays Playing.
    if (state != PlaybackState.Stopped && index == currentIndex) {
      if (hasSeek) {
        seekTo(seek);
      } else if (!resume) {
        seekTo(startPosition);
      }
      if (state == PlaybackState.Paused) {
        if (prepared) {
          player.start();
          setState(PlaybackState.Playing);
        } else {
          // onPrepared starts it
          setState(PlaybackState.Preparing);
        }
      }
    } else {
      // A new track, or a stopped service, starts from SEEK_TO when present, else from
      // startPosition.
      startTrack(index, hasSeek ? seek : startPosition);
    }
    resume = true;
  }

  /**
   * The playlist comes through onPlaylistLoaded, which the manager calls before it broadcasts
   * PLAYLIST_LOADED; the waiting intent is played then.
   */
  private void waitForPlaylist(Intent intent) {
    pendingPlay = intent;
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    try {
      // The load runs elsewhere; a CanceledException is only logged, and pendingPlay stays set.
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      e.printStackTrace();
    }
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      // In Stopped or Paused state, pause does nothing.
      player.pause();
      setState(PlaybackState.Paused);
      if (active) {
        // The final position is sent here because setState has just stopped the ticker.
        sendPosition(getPosition());
      }
    } else if (state == PlaybackState.Preparing) {
      // onPrepared leaves a paused player paused
      setState(PlaybackState.Paused);
    }
  }

  private void startTrack(int index, int position) {
    // An invalid index returns before anything is released, so the current playback continues.
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }
    // Once the old player is released and replaced, its late callbacks fail the mp != player
    // checks.
    releasePlayer();
    currentIndex = index;
    playlist.setCurrentIndex(index);
    pendingSeek = position;
    streaming = false;
    fromCache = false;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);

    // Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new title, all
    // before the source is opened.
    Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
    trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
    broadcastManager.sendBroadcast(trackIntent);
    setState(PlaybackState.Preparing);
    Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
    broadcastManager.sendBroadcast(textIntent);

    try {
      // An asset takes priority even when the cache holds a file for it.
      String cachedPath = AudioCacheUtil.getCachedFile(item.file);
      if (item.isAsset()) {
        String folder = playlist.folder;
        // Example: folder "audio" and file "track.mp3" give "audio/track.mp3"; with a null or
        // empty folder the file name is used alone.
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.file : item.file;
        AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      } else if (cachedPath != null) {
        player.setDataSource(cachedPath);
        fromCache = true;
      } else {
        // a local file path, or a url that streams
        player.setDataSource(item.file);
        // A local path is neither streaming nor from the cache.
        streaming = !item.isLocalFile();
      }
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      // Leaves the service Stopped and sends ERROR with the track name.
      playbackFailed();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Callbacks from a player that has already been released and replaced are ignored.
    if (mp != player) {
      return;
    }
    prepared = true;
    // A pending seek of 0 is skipped, because a new player starts at 0 anyway.
    if (pendingSeek > 0) {
      mp.seekTo(pendingSeek);
    }
    // If pause came during preparation, the state is Paused; the player is prepared but not
    // started, and a later PLAY starts it.
    if (state == PlaybackState.Preparing) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  /**
   * The playlist decides the next track from its repeat and shuffle modes. Without one playback
   * stops. The finished track's stored position goes back to 0.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    if (active) {
      // Sent before the next track starts, so the screen's position for the finished file returns
      // to 0.
      sendPosition(0);
    }
    if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED)) {
      startTrack(playlist.getCurrentIndex(), 0);
    } else {
      stopPlayback();
      // Without a next track the service also stops itself.
      stopSelf();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      playbackFailed();
    }
    // handled: no onCompletion follows
    return true;
  }

  private void playbackFailed() {
    // The item is read before stopPlayback, because once stopped, getCurrentItem returns
    // AudioItem.empty().
    AudioItem item = getCurrentItem();
    stopPlayback();
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play,
        item != null ? getTrackName(item) : ""));
    broadcastManager.sendBroadcast(intent);
  }

  private void stopPlayback() {
    releasePlayer();
    // The player is released first, so prepared is already false when Stopped is broadcast.
    setState(PlaybackState.Stopped);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    // prepared is cleared even when no player existed.
    prepared = false;
  }

  /**
   * Copies the state into the playlist (the screens read playlist.state), broadcasts it, and keeps
   * the service in the foreground while a track is preparing or playing.
   */
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.state = newState;
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    // the track loaded in the player, also once it is stopped
    intent.putExtra(EXTRA_CURRENT_ITEM, playlist != null ? playlist.getItem(currentIndex) : null);
    broadcastManager.sendBroadcast(intent);

    if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
      // Each Preparing or Playing change rebuilds the notification, so its title follows the
      // current track.
      startForeground(NOTIFICATION_ID, buildNotification());
    } else {
      // Paused and Stopped both leave the foreground state and remove the notification.
      stopForeground(true);
    }
    // The ticker follows every state change.
    updatePositionTicker();
  }

  private void updatePositionTicker() {
    // Removing first keeps at most one ticker pending.
    handler.removeCallbacks(positionTicker);
    if (state == PlaybackState.Playing && active) {
      handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
    }
  }

  private void sendPosition(int position) {
    AudioItem item = getCurrentItem();
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, position);
    // When stopped, the item is AudioItem.empty() and its file is sent.
    intent.putExtra(EXTRA_FILE, item != null ? item.file : null);
    broadcastManager.sendBroadcast(intent);
  }

  private Notification buildNotification() {
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getNowPlayingText())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }

  private static String getTrackName(AudioItem item) {
    // A null or empty title falls back to the file.
    return item.title != null && item.title.length() > 0 ? item.title : item.file;
  }
}
