package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist jobs: the two list screens show their playlists (Podcast28646 through its manager,
 * which expands the feed, saves it and loads it again), and the Playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
  @ClassRule
  public static final ExternalResource SERVER = Host.server();

  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    Host.tearDown();
  }

  @Test
  public void audioListShowsItsTracks() {
    hostBoundServices();
    ActivityController<Audio316957> screen =
        Robolectric.buildActivity(Audio316957.class, new Intent(app, Audio316957.class)).setup();
    Host.idle();

    assertArrayEquals(app.getResources().getStringArray(R.array.Audio316957_track_titles), rowTitles(screen.get()));
    screen.pause().stop().destroy();
  }

  @Test
  public void podcastListExpandsItsFeedSavesItAndLoadsItOnTheNextStart() throws Exception {
    String[] episodes = {"Al-Fatiha", "Al-Ikhlas", "An-Nas"};
    hostBoundServices();
    ActivityController<Podcast28646> first =
        Robolectric.buildActivity(Podcast28646.class, new Intent(app, Podcast28646.class)).setup();
    // LOAD finds no file, so the screen asks for EXPAND, which fetches the feed and saves it
    assertEquals(List.of("LOAD", "EXPAND"), runManagerIntents());
    assertArrayEquals(episodes, rowTitles(first.get()));
    assertTrue(new File(app.getFilesDir(), "Podcast28646_playlist.json").exists());
    assertEquals(PlaylistStatus.SAVED, Podcast28646_PlaylistManager.readStatus(app));
    first.pause().stop().destroy();
    runManagerIntents();

    Host.stopServer();
    try {
      ActivityController<Podcast28646> second =
          Robolectric.buildActivity(Podcast28646.class, new Intent(app, Podcast28646.class)).setup();
      // the loaded list is saved again, as the screen does after every load
      assertEquals(List.of("LOAD", "SAVE"), runManagerIntents());
      assertEquals(PlaylistStatus.SAVED, Podcast28646_PlaylistManager.readStatus(app));
      assertArrayEquals(episodes, rowTitles(second.get()));
      second.pause().stop().destroy();
    } finally {
      Host.startServer();
    }
  }

  @Test
  public void feedIsParsedIntoEpisodes() {
    Playlist playlist = feedPlaylist();

    assertEquals("Recitations", playlist.title);
    assertEquals(3, playlist.size());
    AudioItem first = playlist.getItem(0);
    assertEquals("Al-Fatiha", first.title);
    assertEquals("The Opening, recited in full.", first.description);
    assertEquals(AudioItem.TrackType.REMOTE, first.type);
    assertEquals(1577865600000L, DateParser.parse(first.publishDate).getTime());
    for (int i = 0; i < 3; i++) {
      assertEquals("http://localhost:8765/audio/" + (i + 1) + ".wav", playlist.getItem(i).file);
      assertEquals(3 + i, playlist.getItem(i).duration);
    }
  }

  @Test
  public void playlistSurvivesItsJsonRoundTrip() throws Exception {
    Playlist playlist = feedPlaylist();
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(1);
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
    saver.save(app, "round.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "round.json");
    Playlist loaded = loader.build(app);
    assertTrue(loaded.isEqualTo(playlist));
    assertEquals(describe(playlist), describe(loaded));
    assertTrue(saver.timestamp > 0);
    assertEquals(saver.timestamp, loader.timestamp);

    try {
      new Playlist.PlaylistLoader().load(app, "missing.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void navigationFollowsShuffleAndRepeat() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.addTracks(app, R.array.Audio316957_track_files, R.array.Audio316957_track_titles,
        R.array.Audio316957_track_descriptions, R.array.Audio316957_track_types);
    Playlist playlist = builder.build();

    // sequential, repeat off: stops at both ends
    assertTrue(playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertFalse(playlist.moveToPrevious());
    playlist.setCurrentIndex(4);
    assertFalse(playlist.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED));
    assertEquals(4, playlist.getCurrentIndex());
    // repeat all wraps both ways
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.moveToPrevious());
    assertEquals(4, playlist.getCurrentIndex());
    // repeat one replays an ended track, but the user still moves on
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    playlist.setCurrentIndex(1);
    assertTrue(playlist.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED));
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL));
    assertEquals(2, playlist.getCurrentIndex());

    // shuffle: from the current track every track once, then the end (repeat off)
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    assertEquals(2, playlist.getCurrentIndex());
    Set<Integer> played = new HashSet<>(List.of(2));
    while (playlist.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED)) {
      assertTrue(played.add(playlist.getCurrentIndex()));
    }
    assertEquals(Set.of(0, 1, 2, 3, 4), played);
    // and back along the same order to the track it started from
    int steps = 0;
    while (playlist.moveToPrevious()) {
      steps++;
    }
    assertEquals(4, steps);
    assertEquals(2, playlist.getCurrentIndex());
  }

  private Playlist feedPlaylist() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast28646/podcast_playlist_4", null);
    return builder.addTracks(app, R.array.Podcast28646_track_files, R.array.Podcast28646_track_titles,
        R.array.Podcast28646_track_descriptions, R.array.Podcast28646_track_types).build();
  }

  private static String describe(Playlist playlist) {
    StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title, playlist.description,
        playlist.activityTag, playlist.expandMode.name(), playlist.shuffleMode.name(), playlist.repeatMode.name(),
        String.valueOf(playlist.getCurrentIndex())));
    for (AudioItem item : playlist.tracks) {
      text.append('\n').append(String.join("|", item.file, item.title, item.description, item.publishDate,
          String.valueOf(item.duration), item.type.name()));
    }
    return text.toString();
  }

  /**
   * The host's part for the screens' bindService: the running AudioService and AudioCacheService.
   */
  private void hostBoundServices() {
    Host.bind(AudioService.class, Host.AUDIO_START);
    Host.bind(AudioCacheService.class, Host.CACHE_START);
  }

  /**
   * The host's part: handles each intent the screens started for Podcast28646_PlaylistManager, in
   * order, and delivers its broadcasts. Returns the actions it ran.
   */
  private List<String> runManagerIntents() {
    List<String> actions = new ArrayList<>();
    Host.idle();
    for (Intent intent; (intent = Host.nextStarted(Podcast28646_PlaylistManager.class)) != null; ) {
      Host.handle(Podcast28646_PlaylistManager.class, intent);
      actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
    return actions;
  }

  private static String[] rowTitles(Activity activity) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 1000, 4000);
    String[] titles = new String[recycler.getChildCount()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
    }
    return titles;
  }
}
