/*
 * Five IntentService playlist managers are each driven through LOAD, EXPAND, SAVE and CANCEL, with
 * their static status and playlist methods reached by reflection through Manager, since the method
 * names differ between managers. listen registers a local receiver that records every broadcast as
 * "NAME STATUS". Each step hands one intent to Host.handle and then calls expect, which checks the
 * manager's status and the exact list of recorded broadcasts, then empties the list. The steps in
 * check depend on each other: the saved file is reloaded, and the playlist set by the last
 * successful expand must survive the failed and cancelled expands.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The five playlist managers, each started with its intents as the host does, answer LOAD, EXPAND,
 * SAVE and CANCEL with their statuses and broadcasts. No media server runs here: the podcast feed
 * can't be fetched, or its host on port 8765 is played by the test, so that an expansion can be
 * cancelled while it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
  /**
   * Every manager's extras share this one key prefix, while the action and broadcast names use
   * each manager's own prefix.
   */
  private static final String EXTRA = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.";

  /** A manager by its class and the names of its static status, current-playlist and setter methods. */
  static final class Manager {
    final Class<? extends IntentService> type;
    final String prefix;
    private final Method status;
    private final Method current;
    private final Method setCurrent;

    Manager(Class<? extends IntentService> type, String status, String current, String setCurrent)
        throws ReflectiveOperationException {
      this.type = type;
      // getActionPrefix is static, so it is invoked with a null receiver.
      this.prefix = (String) type.getMethod("getActionPrefix").invoke(null);
      // The three methods are found once by name and parameter types; a wrong name fails here,
      // when the Manager is built, not later in a step.
      this.status = type.getDeclaredMethod(status, ContextWrapper.class);
      this.current = type.getDeclaredMethod(current);
      this.setCurrent = type.getDeclaredMethod(setCurrent, Playlist.class);
    }

    PlaylistStatus status(ContextWrapper context) throws ReflectiveOperationException {
      return (PlaylistStatus) status.invoke(null, context);
    }

    Playlist current() throws ReflectiveOperationException {
      return (Playlist) current.invoke(null);
    }

    void setCurrent(Playlist playlist) throws ReflectiveOperationException {
      setCurrent.invoke(null, playlist);
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<String>();

  /**
   * Two managers name their status method readStatus, and one names its playlist methods
   * getPlaylist and setPlaylist. That is why each Manager is built from names rather than from a
   * shared interface.
   */
  private static List<Manager> managers() throws ReflectiveOperationException {
    return Arrays.asList(
        new Manager(Audio316957_PlaylistManager.class, "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"),
        new Manager(Podcast28646_PlaylistManager.class, "readStatus", "getCurrentPlaylist", "setCurrentPlaylist"),
        new Manager(AudioplayerPlaylistManager.class, "getStatus", "getCurrentPlaylist", "setCurrentPlaylist"),
        new Manager(Audioplayer_1586640199_3310ef3453_PlaylistManager.class, "getStatus", "getPlaylist", "setPlaylist"),
        new Manager(Audioplayer_1586640441_91528feded_PlaylistManager.class, "getStatus", "getCurrentPlaylist",
            "setCurrentPlaylist"));
  }

  @Test
  public void eachManagerAnswersLoadExpandSaveAndCancel() throws Exception {
    for (Manager manager : managers()) {
      check(manager);
    }
  }

  /** A CANCEL that comes before the EXPAND starts ends that EXPAND with one CANCELLED_EXPANDING. */
  @Test
  public void cancelBeforeExpandIsReportedOnce() throws Exception {
    for (Manager m : managers()) {
      listen(m);
      m.setCurrent(template());
      IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(m.type,
          expandIntent(m, R.array.Audio316957_track_files, R.array.Audio316957_track_titles,
              R.array.Audio316957_track_descriptions, R.array.Audio316957_track_types)).create();
      // The CANCEL goes through onStartCommand before handleIntent runs the EXPAND given to the
      // controller, so the cancel is already pending when the expansion begins. expect then
      // requires exactly one broadcast, not one for the cancel and another for the expand.
      service.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
      service.handleIntent();
      Host.idle();
      expect(m, PlaylistStatus.CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
      service.destroy();
    }
  }

  private void check(Manager m) throws Exception {
    listen(m);
    // Each manager gets its own file name in the app's files directory, so a save by one manager
    // is never loaded by the next.
    String file = m.type.getSimpleName() + ".json";

    // No file exists yet, so the LOAD must report NOT_FOUND.
    Host.handle(m.type, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");
    // a file that holds no playlist ends the load, so the next one may start
    try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
      // A single byte 'x' exists as a file but cannot be parsed as a playlist, which gives
      // ERROR_LOADING rather than NOT_FOUND.
      out.write('x');
    }
    Host.handle(m.type, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED ERROR_LOADING");

    // expanded from the arrays of the list screen, whose tracks need no fetching, then saved
    m.setCurrent(template());
    Host.handle(m.type, expandIntent(m, R.array.Audio316957_track_files, R.array.Audio316957_track_titles,
        R.array.Audio316957_track_descriptions, R.array.Audio316957_track_types));
    expect(m, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED null");
    Playlist expanded = m.current();
    assertEquals("Test/playlist_1", expanded.id);
    assertEquals(5, expanded.size());
    // expanded again while the player is on one of its tracks: the player takes the new list
    ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    // With the player on index 1 of the old list, the second EXPAND must replace the player's
    // playlist with the manager's new one; assertSame checks identity, not equal content.
    expanded.setCurrentIndex(1);
    player.get().setPlaylist(expanded);
    Host.handle(m.type, expandIntent(m, R.array.Audio316957_track_files, R.array.Audio316957_track_titles,
        R.array.Audio316957_track_descriptions, R.array.Audio316957_track_types));
    expect(m, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED null");
    assertSame(m.type.getSimpleName(), m.current(), player.get().getPlaylist());
    player.destroy();
    // The playlist saved next is the one from the second expand, so it is read again here.
    expanded = m.current();
    Host.handle(m.type, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.SAVED, "PLAYLIST_SAVED null");

    // Clearing the current playlist makes the LOAD rebuild it from the file. isEqualTo then
    // compares content, because the loaded object is new.
    m.setCurrent(null);
    Host.handle(m.type, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.FRESH, "PLAYLIST_LOADED null");
    assertTrue(m.current().isEqualTo(expanded));
    // Sleeping 5 ms makes the file at least 5 ms old, so a MAX_AGE of 1 ms refuses it as STALE and
    // the load broadcasts PLAYLIST_NOT_LOADED.
    Thread.sleep(5);
    Host.handle(m.type, intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    expect(m, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");

    // no host answers for the feed; then CANCEL comes while the worker reads it
    Playlist current = m.current();
    Intent feedExpand = expandIntent(m, R.array.Podcast28646_track_files, R.array.Podcast28646_track_titles,
        R.array.Podcast28646_track_descriptions, R.array.Podcast28646_track_types);
    // Nothing listens on the feed's port yet, so the fetch fails and the manager reports
    // ERROR_EXPANDING.
    Host.handle(m.type, feedExpand);
    expect(m, PlaylistStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
    cancelWhileReadingFeed(m, feedExpand);
    expect(m, PlaylistStatus.CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
    assertSame(current, m.current());
  }

  /**
   * Plays the feed host: the service, started as the host starts it, expands on its worker thread;
   * the feed sends its start, a CANCEL reaches the service, then the feed breaks off.
   */
  private void cancelWhileReadingFeed(Manager m, Intent expand) throws Exception {
    // Binding port 8765 on loopback with a backlog of 1 stands in for the feed's host. The 10 s
    // timeout makes accept throw instead of hanging if the service never connects.
    try (ServerSocket feedHost = new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"))) {
      feedHost.setSoTimeout(10000);
      ServiceController<? extends IntentService> service =
          Robolectric.buildService(m.type, expand).create().startCommand(0, 1);
      try (Socket feed = feedHost.accept()) {
        // The response starts a valid HTTP/1.0 body but never closes the channel or rss element,
        // so the worker is still reading when the CANCEL arrives.
        feed.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel>"
            + "<item><title>A</title><enclosure url=\"http://localhost:8765/audio/1.wav\"/></item>")
            .getBytes(StandardCharsets.UTF_8));
        // Closing the socket at the end of this try block breaks off the feed only after the
        // CANCEL has been delivered.
        service.withIntent(intent(m, "CANCEL")).startCommand(0, 2);
      }
      // Waits for the worker's first broadcast; the caller's expect then requires it to be the
      // single CANCELLED_EXPANDING.
      Host.until(new BooleanSupplier() {
        @Override
        public boolean getAsBoolean() {
          return !broadcasts.isEmpty();
        }
      });
      service.destroy();
    }
  }

  private Playlist template() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.playlistId = "Test/playlist_1";
    return builder.build();
  }

  /**
   * Explicit intents aimed at the manager class, with actions such as prefix + "action.LOAD".
   */
  private Intent intent(Manager m, String action) {
    return new Intent(m.prefix + "action." + action, null, app, m.type);
  }

  private Intent expandIntent(Manager m, int files, int titles, int descriptions, int types) {
    return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
  }

  /**
   * The status is checked first, then the broadcasts must be exactly the one expected entry.
   * Clearing the list lets the next step start from nothing.
   */
  private void expect(Manager m, PlaylistStatus status, String broadcast) throws Exception {
    assertEquals(m.type.getSimpleName(), status, m.status(app));
    assertEquals(m.type.getSimpleName(), Arrays.asList(broadcast), broadcasts);
    broadcasts.clear();
  }

  private void listen(Manager m) {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(m.prefix + "broadcast." + name);
    }
    // An intent that carries categories matches only a filter that holds all of them. Adding
    // DEFAULT lets broadcasts sent with the default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered, so it stays registered after later managers' listen
    // calls and keeps recording any broadcast that matches its filter.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Records the action's tail and the STATUS extra, for example "PLAYLIST_NOT_LOADED
        // NOT_FOUND". When the extra is absent the entry ends in "null", as in "PLAYLIST_SAVED
        // null".
        broadcasts.add(intent.getAction().substring(m.prefix.length() + "broadcast.".length()) + " "
            + intent.getStringExtra(EXTRA + "STATUS"));
      }
    }, filter);
  }
}
