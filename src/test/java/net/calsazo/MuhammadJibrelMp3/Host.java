/*
 * Test-side runtime for the Android system, kept in static state shared by every test in a run:
 * the media server, one ServiceController per service class, and a start-id counter. Tests call
 * bind in setUp before opening screens, which lets the screens' bindService calls get those
 * instances. They drive the intents the app starts through run or runStarted, and wait on
 * background threads with until. tearDown must run after each test, so that the controller map,
 * the counter and the static registrations do not reach the next test.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/**
 * Plays the Android host's part for the tests, which Robolectric leaves to them: it runs the
 * stand-in media server, hands the screens the services they bind, runs the service intents the
 * app starts in Robolectric-built services, runs the main looper's posted work, and after each
 * test ends those services and forgets the static hand-overs a new process starts without.
 */
final class Host {
  static final String AUDIO_START = "net.calsazo.MuhammadJibrelMp3.audio.action.START";
  static final String CACHE_START = "net.calsazo.MuhammadJibrelMp3.AudioCache.action.START";

  /**
   * Set by startServer; stopServer needs startServer to have run first.
   */
  private static MediaServer server;
  /** The running services by class name: the host keeps one instance of each. */
  private static final Map<String, ServiceController<?>> services = new HashMap<>();
  /**
   * Counts starts across all services since the last tearDown; run increments it before use, so
   * the first start id is 1.
   */
  private static int startId;

  private Host() {
  }

  /** Starts the stand-in media server on port 8765. */
  static void startServer() throws IOException {
    // 8765 is the port in the urls the tests request.
    server = new MediaServer(8765);
    server.start();
  }

  static void stopServer() {
    server.stop();
  }

  /** The stand-in media server for a test class: started before its tests, stopped after them. */
  static ExternalResource server() {
    return new ExternalResource() {
      @Override
      protected void before() throws IOException {
        startServer();
      }

      @Override
      protected void after() {
        stopServer();
      }
    };
  }

  /**
   * Creates the service and hands its binder to the bindService calls made with the action's
   * intent (the screens' START intents). The intents started for the service then run in it.
   */
  static <T extends Service> ServiceController<T> bind(Class<T> type, String action) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(action, null, app, type);
    ServiceController<T> service = Robolectric.buildService(type, intent).create();
    // Registered under the class name so that run starts later intents in this instance instead of
    // building a second one.
    services.put(type.getName(), service);
    // Robolectric returns this binder to bindService calls made with this intent, under the given
    // component.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
        service.get().onBind(intent));
    return service;
  }

  /** The next intent the app started for the service, the ones for other services dropped; null if none. */
  static Intent nextStarted(Class<?> type) {
    Intent intent;
    // Takes intents off the shared started-service queue: the ones for other services are removed
    // and lost.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(type.getName())) {
        return intent;
      }
    }
    return null;
  }

  /**
   * Runs the started intent in the running instance of its service (created for its first intent)
   * with the next start id, then the posted work.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static void run(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController service = services.get(name);
    // First start of a service that was not bound beforehand: it is built and created from the
    // intent's component class.
    if (service == null) {
      try {
        service = Robolectric.buildService((Class) Class.forName(name), intent).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      services.put(name, service);
    }
    // Flags are always 0; the id is the next count, so the third run since tearDown gets start id
    // 3.
    service.withIntent(intent).startCommand(0, ++startId);
    // Lets main-looper work that the command posted run before the caller checks the state.
    idle();
  }

  /** Runs the posted work, then each intent the app started for the service; the others are dropped. */
  static void runStarted(Class<?> type) {
    idle();
    // nextStarted is asked again after each run, since running one intent can start more for the
    // same service.
    for (Intent intent = nextStarted(type); intent != null; intent = nextStarted(type)) {
      run(intent);
    }
  }

  /** Handles the intent in a new instance of the IntentService, inline as its worker would, then the posted work. */
  static <T extends IntentService> void handle(Class<T> type, Intent intent) {
    // A new instance for each call, destroyed at once, so no service state carries over between
    // handled intents.
    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    idle();
  }

  static void idle() {
    // Runs only the tasks already due on the paused main looper; the clock does not move, so
    // delayed posts need idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the posted work until done holds, 20 ms apart so that the background threads go on;
   * false if it still does not hold after 10 s.
   */
  static boolean until(BooleanSupplier done) throws InterruptedException {
    // Real time, not looper time: done is checked at least once, and the last check comes after
    // the 10 s have passed.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (done.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      // A real sleep, so the server and download threads get time to progress between checks.
      Thread.sleep(20);
    }
  }

  /** The shadowed MediaPlayer plays each url, and the asset opened by file descriptor, for durationMs. */
  static void playable(int durationMs, String... urls) {
    // Every file-descriptor data source maps to one key, so any asset opened by descriptor finds
    // the same MediaInfo.
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        return "bundled asset";
      }
    });
    // The second MediaInfo argument is the preparation delay; 0 lets preparation finish as soon as
    // the looper runs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("bundled asset"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    for (String url : urls) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }
  }

  /** Ends the services the host ran and forgets the static hand-overs: the next test is a new process. */
  static void tearDown() {
    for (ServiceController<?> service : services.values()) {
      service.destroy();
    }
    // Forgets the destroyed controllers, so the next bind or run builds new instances.
    services.clear();
    startId = 0;
    // Static state that a new process would start without; clearing it keeps one test's playlist
    // and cache maps out of the next test.
    Podcast28646_PlaylistManager.setCurrentPlaylist(null);
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Podcast28646_cache.dat", null);
  }
}
