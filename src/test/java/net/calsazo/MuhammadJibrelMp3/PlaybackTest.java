/*
 * Each test binds one AudioService through Host after every url has been made playable for 10 s.
 * Tests then drive it either through the screens, with clicks followed by Host.runStarted, or
 * directly with play and pause, which call onStartCommand. advance moves the paused main-looper
 * clock, firing track ends, the blinking time and position ticks at the given millisecond points.
 * Assertions read the service's state, index and position and the screens' text and visibility,
 * and tearDown leaves Host's static state empty for the next test.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback: the list and episode screens driving AudioService, the end-of-track rules, errors and
 * the autoplay intent sent after a download. Host plays the host: it binds the screens to one real
 * service and runs the intents they start for it (the others, the cache service's START and the
 * playlist SAVE, play no part in playback and are dropped); ShadowMediaPlayer plays the urls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * All four are given 10 s of play in setUp; the tests pick them by position.
   */
  private static final String[] URLS = {"http://localhost:8765/audio/1.wav",
      "http://localhost:8765/audio/2.wav", "http://localhost:8765/audio/3.wav", "http://localhost:8765/live"};

  private Application app;
  private AudioService service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Registered before the service is bound, so every player it creates finds its media info.
    Host.playable(10_000, URLS);
    service = Host.bind(AudioService.class, Host.AUDIO_START).get();
  }

  @After
  public void tearDown() {
    // the service and the episode's playlist are static hand-overs: leave none to later tests
    Host.tearDown();
  }

  /**
   * Moves the main-looper clock forward and runs what falls due, e.g. the end of a 10 s track
   * after advance(10_000).
   */
  private static void advance(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static int visibility(Activity screen, int id) {
    return screen.findViewById(id).getVisibility();
  }

  private static void click(Activity screen, int id) {
    screen.findViewById(id).performClick();
  }

  private Audio316957 openList() {
    // setup takes the screen through create, start and resume; idle then runs what those steps
    // posted.
    Audio316957 screen = Robolectric.buildActivity(Audio316957.class, new Intent(app, Audio316957.class)).setup().get();
    Host.idle();
    return screen;
  }

  private void tapRow(Audio316957 screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Scrolling first makes sure the row's view holder is laid out;
    // findViewHolderForAdapterPosition has none for rows that are not.
    list.scrollToPosition(position);
    Host.idle();
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    // Runs the player intents that the tap started and drops the rest.
    Host.runStarted(AudioService.class);
  }

  /** Remote tracks titled "Episode 1", "Episode 2"... under the podcast's playlist id. */
  private static Playlist podcast(String... files) {
    String[] titles = new String[files.length];
    String[] descriptions = new String[files.length];
    String[] types = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      // Titles count from 1, so the track at index 1 is "Episode 2".
      titles[i] = "Episode " + (i + 1);
      descriptions[i] = "";
      types[i] = "remote";
    }
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast28646/podcast_playlist_4", "Recitations");
    builder.detailActivity = Podcast28646_Episode.class.getName();
    return builder.addTracks(files, titles, descriptions, types).build();
  }

  private void play(int index, Integer seekTo) {
    // Sends the service's own play action to it directly, always with start id 1; TRACK_INDEX
    // picks the track.
    Intent intent = new Intent(service.getPlayAction()).putExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", index);
    // A null seekTo sends no SEEK_TO extra at all, which is not the same as seeking to 0.
    if (seekTo != null) {
      intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_TO", seekTo.intValue());
    }
    service.onStartCommand(intent, 0, 1);
    Host.idle();
  }

  private void pause() {
    service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
    Host.idle();
  }

  @Test
  public void listScreenPlaysPausesSeeksAndMoves() {
    Audio316957 screen = openList();
    tapRow(screen, 0);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Surah Al-Fatihah", text(screen, R.id.track_title));
    // 0:10 is the 10 s duration from setUp.
    assertEquals("0:10", text(screen, R.id.time_total));
    assertEquals(View.GONE, visibility(screen, R.id.play));
    assertEquals(View.VISIBLE, visibility(screen, R.id.pause));

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Reported as a user drag (fromUser true) to 4000 ms, which the screen shows as 0:04.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4_000, true);
    Host.idle();
    assertEquals(4_000, service.getPosition());
    assertEquals("0:04", text(screen, R.id.time_current));

    click(screen, R.id.pause);
    Host.runStarted(AudioService.class);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    assertEquals(View.VISIBLE, visibility(screen, R.id.play));
    // While paused, the current time blinks: hidden after 500 ms and shown again after 1000 ms.
    advance(500);
    assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
    advance(500);
    assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

    click(screen, R.id.next);
    Host.runStarted(AudioService.class);
    assertEquals(1, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Surah Al-Ikhlas", text(screen, R.id.track_title));
    click(screen, R.id.prev);
    Host.runStarted(AudioService.class);
    assertEquals(0, service.currentIndex);
    assertEquals("Surah Al-Fatihah", text(screen, R.id.track_title));
  }

  @Test
  public void episodePlayStreamsAndPausePauses() {
    // The episode screen binds the cache service too; this binding gives it an instance.
    Host.bind(AudioCacheService.class, Host.CACHE_START);
    // what Podcast28646.onItemSelected hands the episode screen
    Podcast28646_PlaylistManager.setCurrentPlaylist(podcast(URLS[0], URLS[1], URLS[2]));
    // Index 1 of the three-episode podcast, which podcast() titles "Episode 2".
    Intent intent = new Intent(app, Podcast28646_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("TRACK_INDEX", 1);
    Podcast28646_Episode screen = Robolectric.buildActivity(Podcast28646_Episode.class, intent).setup().get();
    Host.idle();
    assertEquals("Episode 2", text(screen, R.id.title_text));

    click(screen, R.id.play);
    Host.runStarted(AudioService.class);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(1, service.currentIndex);
    // The remote episode is not cached here, so the player streams it.
    assertTrue(service.isStreaming());
    assertEquals("0:10", text(screen, R.id.time_total));
    assertEquals(View.VISIBLE, visibility(screen, R.id.pause));

    click(screen, R.id.pause);
    Host.runStarted(AudioService.class);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    assertEquals(View.VISIBLE, visibility(screen, R.id.play));

    // the player moving on in another playlist leaves the episode where it is
    service.setPlaylist(new Playlist.PlaylistBuilder("Audio316957/playlist_0", "Other")
        .addTracks(new String[] {URLS[3]}, new String[] {"Live"}, new String[] {""}, new String[] {"remote"}).build());
    play(0, null);
    assertEquals("Episode 2", text(screen, R.id.title_text));
  }

  @Test
  public void trackEndFollowsRepeatAndShuffle() {
    Audio316957 screen = openList();
    // Row 4 is the last of the list's five tracks; with neither repeat mode set, its end stops
    // playback.
    tapRow(screen, 4);
    advance(10_000);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());

    // The first click repeats the one track, so index 1 plays again after its 10 s end.
    click(screen, R.id.indicator_repeat);
    tapRow(screen, 1);
    advance(10_000);
    assertEquals(1, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());

    // The second click repeats the whole list, so the end of the last row wraps to index 0.
    click(screen, R.id.indicator_repeat);
    tapRow(screen, 4);
    advance(10_000);
    assertEquals(0, service.currentIndex);

    // shuffled, every track once, round to the first again; previous goes back along that order
    click(screen, R.id.indicator_shuffle);
    List<Integer> played = new ArrayList<Integer>();
    // Five 10 s steps visit five different indices, and the fifth end returns to the first one.
    for (int i = 0; i < 5; i++) {
      played.add(service.currentIndex);
      advance(10_000);
    }
    assertEquals(5, new HashSet<Integer>(played).size());
    assertEquals(played.get(0).intValue(), service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    click(screen, R.id.prev);
    Host.runStarted(AudioService.class);
    // Previous follows the shuffled order back to the last index visited, not the one below in the
    // list.
    assertEquals(played.get(4).intValue(), service.currentIndex);
  }

  @Test
  public void unplayableSourceSendsErrorShownByTheScreen() {
    // Setting the source of row 1's url throws, so that row fails at once; row 2's track plays and
    // then reports an error 1 s in.
    ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("refused"));
    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10_000, 0);
    failing.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[2]), failing);
    Audio316957 screen = openList();

    tapRow(screen, 1);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals("Unable to play Surah Al-Ikhlas", text(screen, R.id.track_title));

    // Row 2 starts normally, so its failure comes only after one second of looper time.
    tapRow(screen, 2);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    advance(1_000);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals("Unable to play Surah An-Nas", text(screen, R.id.track_title));
  }

  @Test
  public void afterDownloadPlayLoadsThePlaylistAndPlaysWithNoScreen() throws Exception {
    Playlist playlist = podcast(URLS[0], URLS[1], URLS[2]);
    // The playlist is saved to its file so that the load started later can read it back.
    new Playlist.PlaylistLoader(playlist).save(app, "Podcast28646_playlist.json");
    Podcast28646.buildPendingPlayIntent(app, playlist, 2, "Episode 3", RequestCodes.next()).send();
    // Runs the first intent the pending intent started; the player is still Stopped after it.
    Host.run(shadowOf(app).getNextStartedService());
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());

    // The next started intent is the playlist load that leads to playback.
    Intent load = shadowOf(app).getNextStartedService();
    Host.run(load);
    // Loading may finish on another thread, so this waits up to 10 s; on a timeout the asserts
    // below fail.
    Host.until(new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        return service.isPlaying();
      }
    });
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(2, service.currentIndex);
    assertEquals("Episode 3", service.getNowPlayingText());
    assertEquals(2, service.getPlayerType());
  }

  @Test
  public void playResumesOrRestartsAndPauseHoldsAPreparingTrack() {
    // URLS[0] now takes 500 ms to prepare, replacing setUp's delay of 0.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), new ShadowMediaPlayer.MediaInfo(10_000, 500));
    service.setPlaylist(podcast(URLS[0], URLS[1], URLS[2]));
    play(0, null);
    // Pausing while the track prepares keeps it paused once preparation ends after 500 ms.
    pause();
    advance(500);
    assertTrue(service.isPrepared());
    assertEquals(AudioService.PlaybackState.Paused, service.getState());

    // A seek while paused is kept: play resumes at 3000 ms, within 50 ms.
    service.seekTo(3_000);
    play(0, null);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(3_000, service.getPosition(), 50);

    pause();
    // With resume off, play starts at startPosition, 1000 ms; an explicit SEEK_TO of 5000 ms wins
    // over both.
    service.startPosition = 1_000;
    service.setResume(false);
    play(0, null);
    assertEquals(1_000, service.getPosition(), 50);
    play(0, 5_000);
    assertEquals(5_000, service.getPosition(), 50);
  }

  @Test
  public void positionIsSentEverySecondOnlyWhilePlayingAndActive() {
    List<Intent> positions = new ArrayList<>();
    // Records every position broadcast the service sends locally.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        positions.add(intent);
      }
    }, new IntentFilter("net.calsazo.MuhammadJibrelMp3.broadcast.POSITION_CHANGED"));
    service.setPlaylist(podcast(URLS[0], URLS[1], URLS[2]));
    play(1, null);
    // Two seconds of play while the service is not active send no positions.
    advance(2_000);
    assertEquals(0, positions.size());

    service.setActive(true);
    // Once active, one broadcast per second: three in 3 s, the third at 2 s plus 3 s = 5000 ms of
    // URLS[1].
    advance(3_000);
    assertEquals(3, positions.size());
    assertEquals(5_000, positions.get(2).getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.SEEK_POSITION", -1), 50);
    assertEquals(URLS[1], positions.get(2).getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE"));
    pause();
    advance(3_000);
    // Pausing and then 3 s more add exactly one broadcast, for four in all.
    assertEquals(4, positions.size());
  }

  @Test
  public void newerCopyOfThePlaylistKeepsPlayingAnotherStops() {
    service.setPlaylist(podcast(URLS[0], URLS[1], URLS[2]));
    play(1, null);
    // the refreshed feed has a new episode on top
    Playlist newer = podcast(URLS[3], URLS[0], URLS[1]);
    // Same playlist id with a new episode at the top: the playing file, URLS[1], has moved from
    // index 1 to 2, and the service follows it there.
    AudioService.onPlaylistLoaded(newer);
    Host.idle();
    assertEquals(newer, service.getPlaylist());
    assertEquals(2, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());

    // A playlist with another id stops playback and leaves no current file.
    Playlist other = new Playlist.PlaylistBuilder("Audio316957/playlist_0", "Other").build();
    service.setPlaylist(other);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(null, service.getCurrentItem().file);
  }
}
