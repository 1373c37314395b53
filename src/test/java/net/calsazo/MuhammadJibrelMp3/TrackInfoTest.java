/*
 * These tests drive Audio316957's row context menu to check the track info flow and the
 * set-as-ringtone flow against the HTTP server that the Host.server() class rule provides. Each
 * test binds AudioService and builds the activity through start, then calls select to fire the
 * menu item for a row. awaitTrackInfo polls until the newest dialog holds a title_text view, which
 * tells the info dialog apart from the progress dialog. The ringtone tests call allowRingtones
 * before anything else, then ringtoneBytes runs the started service and reads back the default
 * ringtone. Host.tearDown runs after every test.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Track info (the progress, then the track info dialog) and set as ringtone, from Audio316957's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The retriever shadow answers only for this exact URL string, so remoteFileShowsItsTags sees
   * its tags only if row 0 is opened at this address.
   */
  private static final String FILE_1 = "http://localhost:8765/audio/1.wav";
  /**
   * Row positions in the activity's list: the tests treat 3 as the live stream and 4 as the
   * recitation that plays without the server.
   */
  private static final int LIVE = 3;
  private static final int BUNDLED = 4;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by start and read to check the playback state once a row has been clicked.
   */
  private AudioService audioService;

  @ClassRule
  public static final ExternalResource SERVER = Host.server();

  @After
  public void tearDown() {
    Host.tearDown();
  }

  @Test
  public void remoteFileShowsItsTags() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(FILE_1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
    ShadowMediaMetadataRetriever.addMetadata(FILE_1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muhammad Jibrel");
    ShadowMediaMetadataRetriever.addMetadata(FILE_1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitations");
    Audio316957 activity = start();

    select(activity, 0, R.string.audio_context_menu_track_info);
    Dialog dialog = awaitTrackInfo();
    assertEquals("Al-Fatiha", text(dialog, R.id.title_text));
    assertEquals("Muhammad Jibrel", text(dialog, R.id.artist_text));
    assertEquals("Recitations", text(dialog, R.id.album_text));
    // no year tag and no statistics hide their sections; the description comes from the playlist
    assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals("Recitation of Surah Al-Fatihah (The Opening)", text(dialog, R.id.description_text));
  }

  @Test
  public void liveStreamShowsItsListeners() throws Exception {
    // one listener on the stand-in server's live stream
    InputStream listener = new URL("http://localhost:8765/live").openStream();
    try {
      // The server counts a listener before it writes the 44-byte WAV header. Reading those bytes
      // therefore guarantees this connection is counted before the activity fetches the statistics
      // page.
      listener.read(new byte[44]);
      Audio316957 activity = start();

      select(activity, LIVE, R.string.audio_context_menu_track_info);
      Dialog dialog = awaitTrackInfo();
      assertTrue(text(dialog, R.id.title_text).startsWith("Live Recitation\n\n"));
      String stats = text(dialog, R.id.shoutcast_text);
      // One open connection from one address gives "1 (1 unique)". The message argument prints the
      // whole text when the check fails.
      assertTrue(stats, stats.startsWith("Stream is online\nListeners: 1 (1 unique)\n"));
      // 32 is the server's capacity, and 64 kbps is 8000 one-byte samples a second times 8 bits,
      // divided by 1000.
      assertTrue(stats, stats.endsWith("Maximum listeners: 32\nBitrate: 64 kbps"));
      assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    } finally {
      listener.close();
    }
  }

  @Test
  public void badStatisticsPageIsNotAskedForAgain() throws Exception {
    Audio316957 activity = start();
    // The server goes down only after the activity is built, so the playlist is loaded but the
    // statistics request fails.
    Host.stopServer();
    try {
      select(activity, LIVE, R.string.audio_context_menu_track_info);
      Dialog dialog = awaitTrackInfo();
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    } finally {
      Host.startServer();
    }
    // The failed info dialog is cancelled so that the dialog read after the second request is a
    // new one.
    ShadowDialog.getLatestDialog().cancel();

    // with the server back the page would be good, but the stream is not asked again
    select(activity, LIVE, R.string.audio_context_menu_track_info);
    // No fetch task is started the second time, so the dialog shown after idling comes without
    // another statistics request.
    assertNull(activity.infoTask);
    Host.idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void cancellingProgressCancelsTheFetch() throws Exception {
    // the fetch waits in a queue until the progress is cancelled
    final List<Runnable> queued = new ArrayList<Runnable>();
    // Every AsyncTask started after this point waits in the list instead of running, so the fetch
    // cannot finish before the progress is cancelled.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable command) {
        queued.add(command);
      }
    });
    Audio316957 activity = start();
    select(activity, 0, R.string.audio_context_menu_track_info);
    // The field is read before cancelling because the cancel clears it, as the later assertNull
    // checks.
    AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.infoTask;
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());

    progress.cancel();
    // Idling lets the cancel handling run on the main looper before the task state is checked.
    Host.idle();
    assertTrue(task.isCancelled());
    assertNull(activity.infoTask);
    // The queued fetches run only after the cancel, to show that a late result neither reopens the
    // progress nor shows the track info.
    for (Runnable fetch : queued) {
      fetch.run();
    }
    Host.idle();
    // neither the progress nor the track info shows
    assertEquals(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }

  @Test
  public void setAsRingtoneSetsTheDefaultSound() throws Exception {
    List<String> broadcasts = allowRingtones();
    Audio316957 activity = start();
    // Services already started are cleared, so the check after the live-stream request sees only
    // what that request started.
    shadowOf(app).clearStartedServices();

    // a live stream is refused
    select(activity, LIVE, R.string.audio_context_menu_ringtone);
    assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());

    select(activity, 0, R.string.audio_context_menu_ringtone);
    // Row 0 is the server's 3-second track: a 44-byte header plus 3 × 8000 one-byte samples gives
    // 24044 bytes.
    assertEquals(44 + 3 * 8000, ringtoneBytes(broadcasts));
  }

  @Test
  public void bundledRecitationPlaysShowsItsInfoAndBecomesTheRingtone() throws Exception {
    List<String> broadcasts = allowRingtones();
    Host.playable(1000);
    Audio316957 activity = start();
    RecyclerView rows = activity.findViewById(R.id.recycler);
    // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
    // scrolls and idles before the click.
    rows.scrollToPosition(BUNDLED);
    Host.idle();
    rows.findViewHolderForAdapterPosition(BUNDLED).itemView.performClick();
    // Runs the AudioService start the click requested, so the bound service reaches Playing.
    Host.runStarted(AudioService.class);
    assertEquals(AudioService.PlaybackState.Playing, audioService.getState());

    // no tags: the playlist's title and description
    select(activity, BUNDLED, R.string.audio_context_menu_track_info);
    Dialog dialog = awaitTrackInfo();
    assertEquals("Surah Al-Kawthar", text(dialog, R.id.title_text));
    assertEquals("Recitation of Surah Al-Kawthar (Abundance)", text(dialog, R.id.description_text));
    dialog.dismiss();

    select(activity, BUNDLED, R.string.audio_context_menu_ringtone);
    // A 44-byte header plus 8000 data bytes.
    assertEquals(44 + 8000, ringtoneBytes(broadcasts));
  }

  /** Grants what setting a sound needs; the list collects SetRingtoneService's broadcasts. */
  private List<String> allowRingtones() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final List<String> broadcasts = new ArrayList<String>();
    // These actions must equal the ones SetRingtoneService broadcasts, or the list never fills and
    // ringtoneBytes waits in vain.
    IntentFilter filter = new IntentFilter("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_SET");
    filter.addAction("net.calsazo.MuhammadJibrelMp3.SetRingtoneService.ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    }, filter);
    return broadcasts;
  }

  /** Runs the screen's SetRingtoneService request; the size of the ringtone it set. */
  private int ringtoneBytes(final List<String> broadcasts) throws Exception {
    Host.runStarted(SetRingtoneService.class);
    // The result of until is not checked here; if it gives up, the list is still empty and the
    // next assertion fails.
    Host.until(new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        return !broadcasts.isEmpty();
      }
    });
    // Exactly one broadcast is allowed: any ERROR broadcast, or a second one, fails the test.
    assertEquals("[net.calsazo.MuhammadJibrelMp3.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
    // The test reads back the file that the system's default ringtone setting now points to.
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
      return ByteStreams.toByteArray(in).length;
    }
  }

  private Audio316957 start() {
    // the host binds the screen to the playback service
    audioService = Host.bind(AudioService.class, Host.AUDIO_START).get();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio316957.class);
    Audio316957 activity = Robolectric.buildActivity(Audio316957.class, intent).setup().get();
    // Idling runs the work the activity posted while being set up, such as loading its list,
    // before the test touches it.
    Host.idle();
    return activity;
  }

  // chooses the context-menu item the screen makes for the row
  private static void select(Audio316957 activity, int position, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onCreateContextMenu(menu, position);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // getTitle() is a CharSequence, so both sides are compared as strings.
      if (activity.getString(title).equals(item.getTitle().toString())) {
        activity.onContextItemSelected(item);
        return;
      }
    }
    throw new AssertionError("no menu item " + activity.getString(title));
  }

  // waits for the track info dialog after the fetch
  private static Dialog awaitTrackInfo() throws InterruptedException {
    // A dialog counts as the track info dialog only if it is showing and has a title_text view;
    // the progress dialog has neither.
    if (!Host.until(new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
      }
    })) {
      throw new AssertionError("no track info dialog");
    }
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Fails when the view is not VISIBLE, which is why hidden sections are checked with
   * getVisibility directly rather than through text.
   */
  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }
}
