/*
 * Each test waits on the cache's local broadcasts rather than on the service's internals;
 * eventReceiver records them in events as "ACTION detail" strings. setUp registers that receiver,
 * then binds AudioService and AudioCacheService. Helpers open the episode screen on a one-track
 * playlist, press or long-press play, and call pump, which runs posted work and every started
 * service intent except AudioService's. until and untilEvent repeat pump for up to 10 s while the
 * download threads work. Assertions then check the cache service's status, the file on disk, the
 * screen text and the play button's menu.
 */
package net.calsazo.MuhammadJibrelMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download cache as the episode screen uses it. Host binds the screen to real
 * AudioCacheService and AudioService instances and runs every service intent the app starts in a
 * Robolectric-built service (AudioService intents are only collected).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix shared by every action and extra name the cache and player use.
     */
    private static final String PREFIX = "net.calsazo.MuhammadJibrelMp3.";
    /**
     * Served by the local media server on port 8765; downloadFromEpisodeScreen checks its
     * downloaded size.
     */
    private static final String TRACK = "http://localhost:8765/audio/1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AudioService intents that pump takes off the queue without running; autoplayAfterDownload
     * inspects them.
     */
    private final List<Intent> audioIntents = new ArrayList<Intent>();
    /** The cache's broadcasts: "STATUS_CHANGE DOWNLOADED", "LOADED audio_cache.dat", ... */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept as a controller so cacheSurvivesServiceRestart can destroy it and bind a new instance.
     */
    private ServiceController<AudioCacheService> cache;
    private AudioService player;
    private ActivityController<Podcast28646_Episode> screen;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extras are tried in the order STATUS, FILENAME, FROM_URI, FILE, and the first
            // non-null one wins; a STATUS_CHANGE broadcast with STATUS "QUEUED" thus records
            // "STATUS_CHANGE QUEUED".
            String detail = intent.getStringExtra(PREFIX + "extra.STATUS");
            if (detail == null) detail = intent.getStringExtra(PREFIX + "extra.FILENAME");
            if (detail == null) detail = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (detail == null) detail = intent.getStringExtra(PREFIX + "extra.FILE");
            // Only the text after the last dot of the action is kept, so
            // "...AudioCache.broadcast.ERROR" becomes "ERROR". A missing detail is appended as the
            // text "null".
            events.add(action.substring(action.lastIndexOf('.') + 1) + " " + detail);
        }
    };

    /**
     * Class rule: the server starts once before the first test of the class and stops after the
     * last.
     */
    @ClassRule
    public static final ExternalResource SERVER = Host.server();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Registered before the services are bound, so their broadcasts from creation on are
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(eventReceiver, filter);
        // Only the instance is needed: the test calls it directly, and pump never runs its started
        // intents.
        player = Host.bind(AudioService.class, Host.AUDIO_START).get();
        cache = Host.bind(AudioCacheService.class, Host.CACHE_START);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(eventReceiver);
        // A test that never opened the screen leaves it null. The screen is ended before Host ends
        // the services it is bound to.
        if (screen != null) screen.pause().stop().destroy();
        Host.tearDown();
    }

    /** Opens the episode screen on a one-track podcast playlist, as Podcast28646.onItemSelected does. */
    private Podcast28646_Episode openEpisode(String file) {
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast28646", "Podcast")
                .addTracks(new String[]{file}, new String[]{"Al-Fatiha"}, new String[]{"The Opening"},
                        new String[]{"remote"}).build();
        Podcast28646_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(app, Podcast28646_Episode.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", 0);
        screen = Robolectric.buildActivity(Podcast28646_Episode.class, intent).setup();
        // Runs what the screen posted and the intents it started, such as the cache service's
        // START, before the caller looks at the screen.
        pump();
        return screen.get();
    }

    /** Opens the episode with DOWNLOAD as the default play mode and presses play. */
    private Podcast28646_Episode download(String file) {
        // commit writes synchronously, so the screen reads DOWNLOAD as its play mode when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast28646_Episode episode = openEpisode(file);
        episode.findViewById(R.id.play).performClick();
        return episode;
    }

    /** The titles of the play button's context menu. */
    private List<String> contextMenu(Podcast28646_Episode episode) {
        // The long click opens the menu as an AlertDialog; the latest dialog Robolectric recorded
        // is that one.
        episode.findViewById(R.id.play).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        // Dismissed so the next long click's dialog is the only one showing.
        dialog.dismiss();
        return titles;
    }

    private void pickContextItem(Podcast28646_Episode episode, int titleId) {
        // The menu is opened once to find the item's position and again to click it, because
        // contextMenu dismisses its own dialog.
        int index = contextMenu(episode).indexOf(episode.getString(titleId));
        episode.findViewById(R.id.play).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Runs the cache intent that the menu choice started.
        pump();
    }

    private String statusText(Podcast28646_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Runs posted work and the services the app started, the way Android would (AudioService's are only collected). */
    private void pump() {
        Host.idle();
        Intent intent;
        // Drains the started-service queue; a service run here may start more intents, and the
        // same loop picks those up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Player intents are only collected, so playback never starts during a cache test.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioIntents.add(intent);
            } else {
                Host.run(intent);
            }
        }
    }

    private void until(final BooleanSupplier done) throws InterruptedException {
        // On the 10 s timeout the failure message lists every event recorded so far.
        assertTrue("timed out; events " + events, Host.until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Pumps on every check, so intents that background work starts through the main
                // looper also get run.
                pump();
                return done.getAsBoolean();
            }
        }));
    }

    /** Pumps until the cache has broadcast the event, e.g. "DOWNLOADED " + TRACK. */
    private void untilEvent(final String event) throws InterruptedException {
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return events.contains(event);
            }
        });
    }

    @Test
    public void downloadFromEpisodeScreen() throws Exception {
        // refused with Data Saver on: the service leaves the foreground, and the next request goes ahead
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Data Saver is on, so the first download request is refused.
        network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        Podcast28646_Episode episode = download(TRACK);
        pump();
        // The refusal also takes the cache service out of the foreground.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        // The same button with Data Saver off: this request goes ahead.
        episode.findViewById(R.id.play).performClick();
        // meanwhile the player moves on to another track: its position is not kept as this episode's
        String other = "http://localhost:8765/audio/2.wav";
        // The second track plays for 60 s under the shadowed player.
        Host.playable(60000, other);
        player.setPlaylist(new Playlist.PlaylistBuilder("Audio316957/playlist_0", "Other")
                .addTracks(new String[]{other}, new String[]{"Other"}, new String[]{""}, new String[]{"remote"}).build());
        // The player starts the other playlist's track while the download runs.
        player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
        // Two seconds of play on the other track. The later check that this episode's progress is
        // 0 shows that the player's position was not stored against it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        untilEvent("DOWNLOADED " + TRACK);

        AudioCacheService service = cache.get();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
        // 0 because this episode itself was never played.
        assertEquals(0, service.getProgress(TRACK)); // the point the episode was at
        List<String> statuses = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith("STATUS_CHANGE")) {
                statuses.add(event);
            }
        }
        // The whole STATUS_CHANGE list since setUp: the refused first request added no status
        // change, and each state appears once, in order.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"),
                statuses);
        // A 44-byte WAV header plus 3 s × 8000 bytes per second gives 24,044 bytes.
        assertEquals(44 + 3 * 8000, new File(service.getFilePath(TRACK)).length()); // the 3 s 8 kHz WAV
        assertEquals("Downloaded", statusText(episode));
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_delete)));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownload() throws Exception {
        // The download is cancelled only after bytes have reached the file, so the cancel hits a
        // transfer in progress.
        String live = "http://localhost:8765/live";
        Podcast28646_Episode episode = download(live);
        // The cache path is known before any byte arrives; final so the check below can read it.
        final File file = new File(cache.get().getFilePath(live));
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return events.contains("STATUS_CHANGE DOWNLOADING") && file.length() > 0;
            }
        });

        pickContextItem(episode, R.string.audio_context_menu_cancel_download);
        untilEvent("STATUS_CHANGE CANCELLED");
        // Cancelling removes the partial file as well.
        assertFalse(file.exists());
        assertEquals("Download cancelled", statusText(episode));
        assertFalse(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_cancel_download)));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void deleteCachedFile() throws Exception {
        Podcast28646_Episode episode = download(TRACK);
        untilEvent("DOWNLOADED " + TRACK);
        File file = new File(cache.get().getFilePath(TRACK));

        // deleting needs no data: it goes ahead with Data Saver on
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        pickContextItem(episode, R.string.audio_context_menu_delete);
        untilEvent("DELETED " + TRACK);
        assertFalse(file.exists());
        assertFalse(cache.get().hasFile(TRACK));
        // After deletion the entry stays known, with status READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.get().getStatus(TRACK));
        assertEquals("Deleted", statusText(episode));
        // The user also gets a toast with the deleted-file text.
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_delete)));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // The server's root answers with an HTML page, not audio, so the download ends in ERROR.
        String page = "http://localhost:8765/";
        Podcast28646_Episode episode = download(page);
        untilEvent("ERROR " + page);

        assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus(page));
        assertFalse(new File(cache.get().getFilePath(page)).exists());
        // The expected text nests the content-type message inside the general error format.
        String message = episode.getString(R.string.download_error_type, "text/html");
        assertEquals(episode.getString(R.string.error_message, message), statusText(episode));
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void cacheSurvivesServiceRestart() throws Exception {
        download(TRACK);
        // Waits until the map is written to audio_cache.dat, so the next instance has something to
        // load.
        untilEvent("SAVED audio_cache.dat");
        screen.pause().stop().destroy();
        // Ends the old instance; bind below replaces its map entry, so tearDown ends only the new
        // one.
        cache.destroy();
        // A new process: no registered maps, a new service instance.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = Host.bind(AudioCacheService.class, Host.CACHE_START);

        Podcast28646_Episode episode = openEpisode(TRACK);
        // LOADED shows the new service read the map back from the file.
        untilEvent("LOADED audio_cache.dat");
        assertTrue(cache.get().hasFile(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getStatus(TRACK));
        // The rebuilt state reaches the screen: delete is offered for the episode.
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_delete)));
    }

    @Test
    public void loadAndMergeMergesScreenCacheFile() throws Exception {
        // The podcast's own cache file, left by an earlier version, records the episode as downloaded.
        File audio = new File(app.getFilesDir(), "1.wav");
        // createNewFile returns true only if the file did not exist before.
        assertTrue(audio.createNewFile());
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setFilePath(TRACK, audio.getPath());
        old.setFlag(TRACK, true);
        old.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        // Saved under the podcast's own cache file name, which the service merges in when it
        // loads.
        AudioCacheSaver.write(app, "Podcast28646_cache.dat", old);

        Podcast28646_Episode episode = openEpisode(TRACK);
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Both are needed: the file was loaded, and it is gone once its entries have been
                // merged.
                return events.contains("LOADED Podcast28646_cache.dat")
                        && !app.getFileStreamPath("Podcast28646_cache.dat").exists();
            }
        });
        assertTrue(cache.get().hasFile(TRACK));
        // The path recorded in the old map is kept, not a new one inside the cache.
        assertEquals(audio.getPath(), cache.get().getFilePath(TRACK));
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_delete)));
    }

    @Test
    public void autoplayAfterDownload() throws Exception {
        openEpisode(TRACK);
        // The download-and-play request Podcast28646 sends while its cache service is not bound
        PendingIntent play = Podcast28646.buildPendingPlayIntent(app,
                Podcast28646_PlaylistManager.getCurrentPlaylist(), 0, "Al-Fatiha", RequestCodes.next());
        // Starts the cache service directly with DOWNLOAD, asking it to send the pending intent
        // once the file is in.
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", TRACK)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        // Once DOWNLOADED is broadcast, the pending intent has been sent, and pump has collected
        // the player intent it started.
        untilEvent("DOWNLOADED " + TRACK);

        List<Intent> plays = new ArrayList<Intent>();
        for (Intent intent : audioIntents) {
            if ((PREFIX + "audio.action.PLAY").equals(intent.getAction())) {
                plays.add(intent);
            }
        }
        // Exactly one PLAY reached the player, for the episode's index 0.
        assertEquals(1, plays.size());
        assertEquals(0, plays.get(0).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }
}
