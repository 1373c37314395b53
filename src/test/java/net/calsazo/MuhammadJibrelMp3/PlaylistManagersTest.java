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
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The five playlist managers, each started with its intents as the host does, answer LOAD, EXPAND,
 * SAVE and CANCEL with their statuses and broadcasts. No media server runs here: the podcast feed
 * host on port 8765 is played by the test, so that a feed can break off or an expansion be
 * cancelled while it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
  private static final String EXTRA = "net.calsazo.MuhammadJibrelMp3.PlaylistManager.extra.";

  record Manager(Class<? extends IntentService> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
      Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();

  @Test
  public void eachManagerAnswersLoadExpandSaveAndCancel() throws Exception {
    List<Manager> managers = List.of(
        new Manager(Audio316957_PlaylistManager.class, Audio316957_PlaylistManager.getActionPrefix(),
            Audio316957_PlaylistManager::readStatus, Audio316957_PlaylistManager::getCurrentPlaylist,
            Audio316957_PlaylistManager::setCurrentPlaylist),
        new Manager(Podcast28646_PlaylistManager.class, Podcast28646_PlaylistManager.getActionPrefix(),
            Podcast28646_PlaylistManager::readStatus, Podcast28646_PlaylistManager::getCurrentPlaylist,
            Podcast28646_PlaylistManager::setCurrentPlaylist),
        new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
            AudioplayerPlaylistManager::getStatus, AudioplayerPlaylistManager::getCurrentPlaylist,
            AudioplayerPlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1586640199_3310ef3453_PlaylistManager.class,
            Audioplayer_1586640199_3310ef3453_PlaylistManager.getActionPrefix(),
            Audioplayer_1586640199_3310ef3453_PlaylistManager::getStatus,
            Audioplayer_1586640199_3310ef3453_PlaylistManager::getPlaylist,
            Audioplayer_1586640199_3310ef3453_PlaylistManager::setPlaylist),
        new Manager(Audioplayer_1586640441_91528feded_PlaylistManager.class,
            Audioplayer_1586640441_91528feded_PlaylistManager.getActionPrefix(),
            Audioplayer_1586640441_91528feded_PlaylistManager::getStatus,
            Audioplayer_1586640441_91528feded_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1586640441_91528feded_PlaylistManager::setCurrentPlaylist));
    for (Manager manager : managers) {
      check(manager);
    }
  }

  private void check(Manager m) throws Exception {
    listen(m);
    String file = m.type().getSimpleName() + ".json";

    Host.handle(m.type(), intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");

    // expanded from the arrays of the list screen, whose tracks need no fetching, then saved
    m.setCurrent().accept(template());
    Host.handle(m.type(), expandIntent(m, R.array.Audio316957_track_files, R.array.Audio316957_track_titles,
        R.array.Audio316957_track_descriptions, R.array.Audio316957_track_types));
    expect(m, PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED null");
    Playlist expanded = m.current().get();
    assertEquals("Test/playlist_1", expanded.id);
    assertEquals(4, expanded.size());
    Host.handle(m.type(), intent(m, "SAVE").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.SAVED, "PLAYLIST_SAVED null");

    m.setCurrent().accept(null);
    Host.handle(m.type(), intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file));
    expect(m, PlaylistStatus.FRESH, "PLAYLIST_LOADED null");
    assertTrue(m.current().get().isEqualTo(expanded));
    Thread.sleep(5);
    Host.handle(m.type(), intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    expect(m, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");

    // the feed breaks off after its first episode; then CANCEL comes while the worker reads it
    Playlist current = m.current().get();
    Intent feedExpand = expandIntent(m, R.array.Podcast28646_track_files, R.array.Podcast28646_track_titles,
        R.array.Podcast28646_track_descriptions, R.array.Podcast28646_track_types);
    expandFromBrokenFeed(m, feedExpand, null);
    expect(m, PlaylistStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
    expandFromBrokenFeed(m, feedExpand, intent(m, "CANCEL"));
    expect(m, PlaylistStatus.CANCELLED_EXPANDING, "ERROR CANCELLED_EXPANDING");
    assertSame(current, m.current().get());
  }

  /**
   * Plays the feed host: the service, started as the host starts it, expands on its worker thread;
   * the feed sends its start, the intent whileReading (if any) reaches the service, then the feed
   * breaks off.
   */
  private void expandFromBrokenFeed(Manager m, Intent expand, Intent whileReading) throws Exception {
    try (ServerSocket feedHost = new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"))) {
      feedHost.setSoTimeout(10000);
      ServiceController<? extends IntentService> service =
          Robolectric.buildService(m.type(), expand).create().startCommand(0, 1);
      try (Socket feed = feedHost.accept()) {
        feed.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel>"
            + "<item><title>A</title><enclosure url=\"http://localhost:8765/audio/1.wav\"/></item>")
            .getBytes(StandardCharsets.UTF_8));
        if (whileReading != null) {
          service.withIntent(whileReading).startCommand(0, 2);
        }
      }
      Host.until(() -> !broadcasts.isEmpty());
      service.destroy();
    }
  }

  private Playlist template() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.playlistId = "Test/playlist_1";
    return builder.build();
  }

  private Intent intent(Manager m, String action) {
    return new Intent(m.prefix() + "action." + action, null, app, m.type());
  }

  private Intent expandIntent(Manager m, int files, int titles, int descriptions, int types) {
    return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
  }

  private void expect(Manager m, PlaylistStatus status, String broadcast) {
    assertEquals(m.type().getSimpleName(), status, m.status().apply(app));
    assertEquals(m.type().getSimpleName(), List.of(broadcast), broadcasts);
    broadcasts.clear();
  }

  private void listen(Manager m) {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(m.prefix() + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction().substring(m.prefix().length() + "broadcast.".length()) + " "
            + intent.getStringExtra(EXTRA + "STATUS"));
      }
    }, filter);
  }
}
