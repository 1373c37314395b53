/*
 * The app's screens are started as Android starts them and checked through their visible rows,
 * menus, action bar and the intents they start. Host binds the audio and cache services before
 * each test and runs the intents the screens start, either one by one or by class. Polling with
 * Host.until gives asynchronous state time to settle. Helpers build a row's context menu as a long
 * press would, read menu titles, press the share item, and compare drawn pixels by luminance.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The screens as Android starts them: the launcher, the podcast list and its episodes, the
 * podcast preferences, and the views their layouts use. Host plays the host's part: it hands the
 * screens the bound services and runs the intents the screens start for the playlist manager and
 * the audio service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
  /**
   * Action names the screens put on intents to the audio service; the context menu steps check
   * them before running each intent.
   */
  private static final String PLAY = "net.calsazo.MuhammadJibrelMp3.audio.action.PLAY";
  private static final String PAUSE = "net.calsazo.MuhammadJibrelMp3.audio.action.PAUSE";
  private static final String STOP = "net.calsazo.MuhammadJibrelMp3.audio.action.STOP";

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService audioService;

  @ClassRule
  public static final ExternalResource SERVER = Host.server();

  /** The host binds the screens to the two services they bind. */
  @Before
  public void bindServices() {
    // The bound AudioService is kept so the tests can read its playing state, position and repeat
    // mode directly.
    audioService = Host.bind(AudioService.class, Host.AUDIO_START).get();
    Host.bind(AudioCacheService.class, Host.CACHE_START);
    // Host.playable receives the three track urls that the podcast feed lists on the local server.
    Host.playable(3000, "http://localhost:8765/audio/1.wav", "http://localhost:8765/audio/2.wav",
        "http://localhost:8765/audio/3.wav");
  }

  @After
  public void tearDown() {
    Host.tearDown();
  }

  @Test
  public void launcherListsTheScreensAndOpensEach() throws Exception {
    // The launcher is found through the package manager, so the test follows whichever activity
    // the manifest declares for MAIN and LAUNCHER.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
    main.setClassName(app, info.activityInfo.name);
    Activity launcher = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    RecyclerView rows = launcher.findViewById(R.id.recycler);
    Host.idle();

    List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio316957.class, Podcast28646.class);
    int[] titles = {R.string.Audio316957_activity_title, R.string.Podcast28646_activity_title};
    assertEquals(2, rows.getAdapter().getItemCount());
    for (int i = 0; i < 2; i++) {
      TextView row = (TextView) rows.findViewHolderForAdapterPosition(i).itemView;
      assertEquals(app.getString(titles[i]), row.getText().toString());
      row.performClick();
      // Robolectric only records the started intent; the screen is then built from that intent, so
      // it sees what the launcher sent.
      Intent open = shadowOf(launcher).getNextStartedActivity();
      assertEquals(screens.get(i).getName(), open.getComponent().getClassName());

      // the screen starts with its layout, and Up goes back to the launcher
      AndromoActivity screen = Robolectric.buildActivity(screens.get(i), open).setup().get();
      assertNotNull(screen.findViewById(R.id.recycler));
      ActionBar bar = screen.getSupportActionBar();
      assertEquals(app.getString(titles[i]), bar.getTitle().toString());
      // Up is shown only when the DISPLAY_HOME_AS_UP bit is set in the display options.
      assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
      shadowOf(screen).clickMenuItem(android.R.id.home);
      assertEquals(LauncherActivity.class.getName(),
          shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
      assertTrue(screen.isFinishing());
    }
  }

  @Test
  public void tappedEpisodeOpensOnItAndUpReturnsToTheList() throws Exception {
    Podcast28646 list = openPodcastList();
    RecyclerView rows = list.findViewById(R.id.recycler);
    // Position 1 is the second of the feed's three episodes.
    assertEquals("Al-Ikhlas", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView
        .findViewById(R.id.row_title)).getText().toString());
    Podcast28646_Episode episode = openEpisode(list, 1);

    assertEquals("Al-Ikhlas", text(episode, R.id.title_text));
    // The episode's place is 1-based: position 1 of three shows as "2 of 3".
    assertEquals("2 of 3", text(episode, R.id.track_text));
    // The date text is also the failure message, so a mismatch shows the actual text.
    assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2020"));
    assertEquals("The Sincerity, recited in full.", text(episode, R.id.description_text));

    assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    shadowOf(episode).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(episode).getNextStartedActivity();
    assertEquals(Podcast28646.class.getName(), up.getComponent().getClassName());
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(episode.isFinishing());
  }

  @Test
  public void rowContextMenuOffersWhatTheTrackStateAllows() throws Exception {
    Podcast28646 list = openPodcastList();
    // the third episode is downloaded; the host's network is mobile data
    File kept = new File(app.getFilesDir(), "3.wav");
    assertTrue(kept.createNewFile());
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    cache.setFilePath("http://localhost:8765/audio/3.wav", kept.getPath());
    cache.setFlag("http://localhost:8765/audio/3.wav", true);

    // stopped: a remote episode not in the cache can only be streamed
    assertMenu(list, R.string.audio_context_menu_stream);
    list.onContextItemSelected(contextMenu(list, 0).get(0));
    Intent play = Host.nextStarted(AudioService.class);
    assertEquals(PLAY, play.getAction());
    // The default of -1 makes a missing TRACK_INDEX extra fail the check instead of passing as 0.
    assertEquals(0, play.getIntExtra("net.calsazo.MuhammadJibrelMp3.extra.TRACK_INDEX", -1));
    Host.run(play);
    assertTrue(audioService.isPlaying());

    // streaming past the start: pause, stop and rewind
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertMenu(list, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
        R.string.audio_context_menu_rewind);
    List<MenuItem> items = contextMenu(list, 0);
    list.onContextItemSelected(find(items, R.string.audio_context_menu_rewind));
    Host.idle();
    assertEquals(0, audioService.getPosition());
    list.onContextItemSelected(find(items, R.string.audio_context_menu_pause));
    Intent pause = Host.nextStarted(AudioService.class);
    assertEquals(PAUSE, pause.getAction());
    Host.run(pause);

    // paused at the start: stream again or stop; another row is not the current track
    assertMenu(list, R.string.audio_context_menu_stream, R.string.audio_context_menu_stop);
    // Stop is offered only for the current track, so row 1's menu must not have it.
    assertFalse(titles(contextMenu(list, 1)).contains(app.getString(R.string.audio_context_menu_stop)));
    list.onContextItemSelected(find(contextMenu(list, 0), R.string.audio_context_menu_stream));
    Host.runStarted(AudioService.class);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertMenu(list, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
        R.string.audio_context_menu_rewind);
    list.onContextItemSelected(find(contextMenu(list, 0), R.string.audio_context_menu_stop));
    Intent stop = Host.nextStarted(AudioService.class);
    assertEquals(STOP, stop.getAction());
    Host.run(stop);

    // stopped: stream again, also after leaving the screen and coming back
    assertMenu(list, R.string.audio_context_menu_stream);
    // A new instance of the list is opened after this one finishes; its menu must still offer only
    // stream.
    list.finish();
    assertMenu(openPodcastList(), R.string.audio_context_menu_stream);
    // the refreshes kept the download
    assertTrue(cache.hasFile("http://localhost:8765/audio/3.wav"));
  }

  @Test
  public void shareActionSendsTheListeningToText() throws Exception {
    Audio316957 screen = Robolectric.buildActivity(Audio316957.class).setup().get();
    Host.idle();
    // nothing playing: the app's name
    assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), share(screen));

    // playing a tapped track: its title and url
    RecyclerView rows = screen.findViewById(R.id.recycler);
    rows.findViewHolderForAdapterPosition(1).itemView.performClick();
    Host.run(Host.nextStarted(AudioService.class));
    // Row 1 of this screen is the second track, so the text names its title and then its url
    // 2.wav.
    assertEquals(app.getString(R.string.listening_to, "Surah Al-Ikhlas") + " http://localhost:8765/audio/2.wav",
        share(screen));
  }

  @Test
  public void preferencesSaveThePlayMode() throws Exception {
    PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences
        .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals(app.getString(R.string.pref_play_mode_stream), playMode.getSummary().toString());
    // As a preference dialog does, the value is stored only when the change listener accepts it.
    if (playMode.callChangeListener("DOWNLOAD")) {
      playMode.setValue("DOWNLOAD");
    }
    // the mode is named for what it does: the episode is downloaded, not played
    assertEquals("Download", playMode.getSummary().toString());
    assertEquals("DOWNLOAD",
        PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_PLAY_MODE", null));
  }

  @Test
  public void scrimLayoutPaintsTheInsets() throws Exception {
    Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    // The layout's root is the first child of the content frame; it is drawn once before and once
    // after the insets are applied.
    View root = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    Bitmap plain = draw(root);
    // A top inset of 30 px and a bottom inset of 40 px. Only those rows should change.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setSystemWindowInsets(Insets.of(0, 30, 0, 40)).build());
    Bitmap scrimmed = draw(root);

    // the scrim darkens the top and bottom insets and nothing between them
    int bottom = root.getHeight() - 1;
    assertTrue(darker(scrimmed.getPixel(5, 29), plain.getPixel(5, 29)));
    assertTrue(darker(scrimmed.getPixel(5, bottom - 39), plain.getPixel(5, bottom - 39)));
    assertEquals(plain.getPixel(5, 30), scrimmed.getPixel(5, 30));
    assertEquals(plain.getPixel(5, bottom - 40), scrimmed.getPixel(5, bottom - 40));
  }

  @Test
  public void gridPicksItsSpanCountFromTheWidth() throws Exception {
    // 300dp columns: 1000dp holds 3
    RuntimeEnvironment.setQualifiers("w1000dp-h600dp");
    Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    Host.idle();
    RecyclerView rows = launcher.findViewById(R.id.recycler);
    assertEquals(3, ((GridLayoutManager) rows.getLayoutManager()).getSpanCount());

    // taken off the window and put back, it keeps the count
    ViewGroup parent = (ViewGroup) rows.getParent();
    int at = parent.indexOfChild(rows);
    // Removing the list and adding it back at the same index detaches it from the window and
    // attaches it again; the span count must survive both.
    parent.removeView(rows);
    parent.addView(rows, at);
    Host.idle();
    assertEquals(3, ((GridLayoutManager) rows.getLayoutManager()).getSpanCount());
  }

  @Test
  public void podcastRepeatIndicatorCyclesTheModes() throws Exception {
    Podcast28646 list = openPodcastList();
    // A bare view that carries only the indicator's id stands in for the tap on the repeat
    // indicator.
    View indicator = new View(list);
    indicator.setId(R.id.indicator_repeat);
    list.onClick(indicator);
    // Each tap moves to the next mode: first ONE_TRACK, then ALL_TRACKS.
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
    list.onClick(indicator);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
  }

  /**
   * Starts the podcast list; the host runs the intents it starts for its playlist manager (the
   * others are dropped) until the list shows the feed's three episodes.
   */
  private Podcast28646 openPodcastList() throws Exception {
    Podcast28646 list = Robolectric.buildActivity(Podcast28646.class).setup().get();
    final RecyclerView rows = list.findViewById(R.id.recycler);
    // Each poll runs the intents started for the playlist manager so far. The adapter may still be
    // null before the list has its data, so that is checked first.
    assertTrue("the episodes are listed", Host.until(new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        Host.runStarted(Podcast28646_PlaylistManager.class);
        return rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 3;
      }
    }));
    Host.idle();
    return list;
  }

  /** Taps the row and starts the screen it opens. */
  private Podcast28646_Episode openEpisode(Podcast28646 list, int position) {
    RecyclerView rows = list.findViewById(R.id.recycler);
    rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast28646_Episode.class.getName(), open.getComponent().getClassName());
    Podcast28646_Episode episode = Robolectric.buildActivity(Podcast28646_Episode.class, open).setup().get();
    Host.idle();
    return episode;
  }

  /** The row's context menu, built through the row's own listener as a long press builds it. */
  private List<MenuItem> contextMenu(Podcast28646 list, int position) {
    RecyclerView rows = list.findViewById(R.id.recycler);
    // ContextMenuBuilder is a framework-internal menu class. createContextMenu fills it through
    // the row's own context menu listener, with no long press needed.
    ContextMenuBuilder menu = new ContextMenuBuilder(list);
    rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    List<MenuItem> items = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      items.add(menu.getItem(i));
    }
    return items;
  }

  /** The first row's context menu comes to hold just these entries once the cache status follows the player. */
  private void assertMenu(final Podcast28646 list, int... titleIds) throws Exception {
    final List<String> expected = new ArrayList<>();
    for (int titleId : titleIds) {
      expected.add(app.getString(titleId));
    }
    // The wait's result is ignored. The assertEquals that follows gives a failure message showing
    // the menu titles actually present.
    Host.until(new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        return titles(contextMenu(list, 0)).equals(expected);
      }
    });
    assertEquals(expected, titles(contextMenu(list, 0)));
  }

  private List<String> titles(List<MenuItem> items) {
    List<String> titles = new ArrayList<>();
    for (MenuItem item : items) {
      titles.add(item.getTitle().toString());
    }
    return titles;
  }

  private MenuItem find(List<MenuItem> items, int titleId) {
    // If the title is missing, indexOf returns -1 and get throws IndexOutOfBoundsException, so the
    // step fails at once.
    return items.get(titles(items).indexOf(app.getString(titleId)));
  }

  private String share(Activity screen) {
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  private static Bitmap draw(View view) {
    // The view must already be laid out: a zero width or height makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** Composited over white, the first pixel is darker than the second. */
  private static boolean darker(int pixel, int than) {
    return luminance(pixel) < luminance(than);
  }

  private static int luminance(int pixel) {
    int a = Color.alpha(pixel);
    // The three channels are scaled by alpha, and white fills the rest. Opaque black gives 0, a
    // fully transparent pixel gives 765 like white, and black at alpha 128 gives 0 + 3 * 127 =
    // 381.
    return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) * a / 255 + 3 * (255 - a);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
