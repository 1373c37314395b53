/*
 * The podcast list screen is started twice with Host standing in for the platform. The first start
 * must fetch the feed from the class's server through the playlist manager and save it. The second
 * start, with the server stopped, must show the same episodes from the saved file.
 * runManagerIntents hands each intent the screen started to the manager in order, and rowTitles
 * lays out the list to read its rows.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast list shows its playlist through its manager, which expands the feed, saves it and
 * loads it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
  /**
   * As a class rule, the server runs for every test in the class. This test stops it for a while
   * and must restart it afterwards.
   */
  @ClassRule
  public static final ExternalResource SERVER = Host.server();

  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    Host.tearDown();
  }

  @Test
  public void podcastListExpandsItsFeedSavesItAndLoadsItOnTheNextStart() throws Exception {
    String[] episodes = {"Al-Fatiha", "Al-Ikhlas", "An-Nas"};
    // the host's part for the screen's bindService
    Host.bind(AudioService.class, Host.AUDIO_START);
    Host.bind(AudioCacheService.class, Host.CACHE_START);
    ActivityController<Podcast28646> first =
        Robolectric.buildActivity(Podcast28646.class, new Intent(app, Podcast28646.class)).setup();
    // LOAD finds no file, so the screen asks for EXPAND, which fetches the feed and saves it
    assertEquals(Arrays.asList("LOAD", "EXPAND"), runManagerIntents());
    assertArrayEquals(episodes, rowTitles(first.get()));
    assertTrue(new File(app.getFilesDir(), "Podcast28646_playlist.json").exists());
    assertEquals(PlaylistStatus.SAVED, Podcast28646_PlaylistManager.readStatus(app));
    first.pause().stop().destroy();
    // Runs whatever the first screen started while closing, so none of it is left for the second
    // start's run. The actions it returns are not checked.
    runManagerIntents();

    // With the server down, the episodes below can only come from the file saved by the first
    // start.
    Host.stopServer();
    try {
      ActivityController<Podcast28646> second =
          Robolectric.buildActivity(Podcast28646.class, new Intent(app, Podcast28646.class)).setup();
      // the loaded list is saved again, as the screen does after every load
      assertEquals(Arrays.asList("LOAD", "SAVE"), runManagerIntents());
      assertEquals(PlaylistStatus.SAVED, Podcast28646_PlaylistManager.readStatus(app));
      assertArrayEquals(episodes, rowTitles(second.get()));
      second.pause().stop().destroy();
    } finally {
      // Restarted even when an assertion fails, so the class rule's server is running again
      // afterwards.
      Host.startServer();
    }
  }

  /**
   * The host's part: handles each intent the screens started for Podcast28646_PlaylistManager, in
   * order, and delivers its broadcasts. Returns the actions it ran.
   */
  private List<String> runManagerIntents() {
    List<String> actions = new ArrayList<>();
    Host.idle();
    // Drains the started intents until Host.nextStarted returns null; each one is handled before
    // the next is taken.
    for (Intent intent; (intent = Host.nextStarted(Podcast28646_PlaylistManager.class)) != null; ) {
      Host.handle(Podcast28646_PlaylistManager.class, intent);
      // Keeps the text after the last dot, so an action ending in "action.LOAD" is recorded as
      // "LOAD".
      actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
    return actions;
  }

  private static String[] rowTitles(Activity activity) {
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    // A RecyclerView makes child views only when it is laid out. The exact 1000 by 4000 pixel size
    // gives it room to make a child for each row read below.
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
