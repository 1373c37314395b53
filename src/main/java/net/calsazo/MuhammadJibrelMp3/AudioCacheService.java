/*
 * Keeps a map from audio URIs to cached file paths and download states, starts downloads and
 * deletions for its entries, and stores the map in named cache files through separate loader,
 * saver and updater services. Requests arrive either as start-service actions or as direct calls
 * from bound clients. Downloads go to FileDownloader, whose local broadcasts are received here,
 * applied to the map and sent on again as AudioCache broadcasts. A counter of active jobs keeps a
 * foreground notification up while downloads run, and when the counter drops to zero the map is
 * saved if it changed. Maps are shared through a static registry keyed by cache file name, and the
 * savingFileName and loadingFileName fields track the save and load in flight so that stale
 * replies from the helper services are ignored.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so bound clients can call the public methods directly; downloads,
 * deletes, saves and loads can also be requested by starting the service with the actions handled
 * in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
/**
 * Cache maps keyed by cache file name, created on the first registerCache call. Being static, it
 * outlives any one service instance, so a map registered before onDestroy can still be found
 * through getCache in the same process.
 */
private static Map<String, AudioCacheMap> cacheRegistry;
/**
 * Wall-clock milliseconds of the last status change and the last confirmed save; hasChanges
 * compares them to decide whether a save is needed.
 */
private long lastChangeTime;
private long lastSaveTime;
/**
 * Keys of downloads this instance is waiting on. addPending creates the set on first use and
 * removePending sets it back to null once the last key leaves, so null means nothing is pending.
 */
private Set<String> pendingDownloads;
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;
/**
 * Raised by startForegroundNotification and lowered by finishJob. A request that starts a download
 * leaves the count raised until a downloader or updater reply for its key calls finishJob.
 */
private int activeJobs;

/**
 * Name of the cache file the current map belongs to; an empty name means the map is not yet tied
 * to a file and saveIfChanged will not write it.
 */
private String currentFileName = "";
/**
 * Name of the save in flight, set by startSaver and cleared by AudioCacheSaverReceiver; saver
 * replies for other names are ignored, and a second save of this name is not started while it is
 * held here.
 */
private String savingFileName;
/**
 * Name of the load in flight, set by startLoad and cleared when the loader replies; startLoad
 * skips a name that is already being loaded.
 */
private String loadingFileName;
private String pendingFileName = "";

/**
 * Each receiver is created and registered with the LocalBroadcastManager in onCreate and
 * unregistered and set to null in onDestroy.
 */
private FileDownloaderReceiver downloaderReceiver;
private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;

LocalBroadcastManager localBroadcastManager;

static final int defaultCacheSize = 1024;

private AudioCacheApi.CacheStatusListener listener;
/**
 * Installed on every map this service uses, so a delete reported by the map becomes a DELETED
 * broadcast or, on failure, an ERROR broadcast whose message names the path.
 */
private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
@Override
public final void onFileDeleted(String key, String path, boolean success) {
   if (success) {
    broadcastDeleted(key, path);
   } else {
    String errorMessage = getString(R.string.unable_to_delete_file, path);
    broadcastErrorMessage(key, errorMessage);
   }
  }
};
/**
 * Built together with the service object; onCreate replaces it only when it is null or
 * AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why the public methods check for
 * null.
 */
private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize, deleteListener);
/**
 * Installed as statusListener on each map the service makes current. Each call marks the data as
 * changed, so the next saveIfChanged writes it, and sends a STATUS_CHANGE broadcast with the
 * state's enum name and the key before passing the change on to listener when one is set.
 */
private CacheStatusListener statusForwarder = new CacheStatusListener() {
@Override
public final void onStatusChanged(String key, CacheItem.CacheState state) {
   markChanged();
   AudioCacheService service = AudioCacheService.this;
   Intent intent = new Intent();
   intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.STATUS_CHANGE");
   intent.addCategory(Intent.CATEGORY_DEFAULT);
   intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.STATUS", state.name());
   intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE", key);
   service.localBroadcastManager.sendBroadcast(intent);
   if (AudioCacheService.this.listener != null) {
    AudioCacheService.this.listener.onStatusChanged(key, state);
   }
  }
};

/**
 * Every call raises the job count; repeated startForeground calls with the same notification id
 * update the one notification instead of adding another.
 */
private void startForegroundNotification(Notification notification) {
  this.activeJobs++;
  startForeground(R.id.audio_download_notification, notification);
 }

 /**
  * With a live service the save runs directly; otherwise the service is started with SAVE_CACHE
  * and ONLY_IF_CHANGED, and since no FILENAME extra is set, onStartCommand falls back to the
  * current file name.
  */
 static void requestSave(Context context, AudioCacheService service) {
  if (service != null) {
   service.saveIfChanged();
   return;
  }
  Intent intent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCache.action.SAVE_CACHE", null, context
    .getApplicationContext(), AudioCacheService.class);
  intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.ONLY_IF_CHANGED", true);
  context.startService(intent);
 }

static int defaultCacheSize() {
return defaultCacheSize;
}

private static String getFileName(String path) {
 if (path == null) {
  return "";
 }
 // A backslash is looked for only when there is no slash. For example,
 // "a/b\c.mp3" gives "b\c.mp3", and a null path gives "".
 int slashIndex = path.lastIndexOf('/');
 if (slashIndex < 0) {
  slashIndex = path.lastIndexOf('\\');
 }
 if (slashIndex >= 0) {
  return path.substring(slashIndex + 1);
 } else {
  return path;
 }
}

private void addPending(String key) {
 if (this.pendingDownloads == null) {
  this.pendingDownloads = new ArraySet<>();
 }
 this.pendingDownloads.add(key);
}

private void markSaved() {
 this.lastSaveTime = System.currentTimeMillis();
}

private void markChanged() {
 this.lastChangeTime = System.currentTimeMillis();
}

/**
 * Only QUEUED or DOWNLOADING keys are cancelled; other states are left alone. The job count and
 * pending set are not touched here: the CANCELLED broadcast handled in FileDownloaderReceiver
 * closes the job. The current file name is sent along, as in downloadWithOptions.
 */
public final void cancelDownload(String key) {
 if (this.cache != null) {
  if (key != null && key.length() > 0) {
   CacheItem.CacheState status = this.cache.getStatus(key);
   if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
    Intent cancelIntent = new Intent("net.calsazo.MuhammadJibrelMp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    cancelIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", key);
    cancelIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TIMESTAMP", System.currentTimeMillis());
    cancelIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
    startService(cancelIntent);
   }
  }
 }
}

/**
 * Returns true whenever the map has a file entry for the key, even when its path is empty or the
 * delete has not finished; the outcome arrives later as a DELETED or ERROR broadcast. If the file
 * is already gone from disk, the entry is just reset to READY with its flag cleared and no
 * broadcast is sent.
 */
public final boolean deleteCachedFile(final String key) {
 if (this.cache != null) {
  if (key != null && key.length() > 0) {
   if (this.cache.hasFile(key)) {
    final String filePath = this.cache.getFilePath(key);
    if (filePath != null && filePath.length() > 0) {
     if (new File(filePath).exists()) {
      FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
       @Override
       public final void onResult(boolean success) {
        // The entry is reset only after a successful delete, so a failed delete leaves the cached
        // state as it was and only reports the error.
        if (success) {
         AudioCacheService.this.cache.setFlag(key, false);
         AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.READY);
         AudioCacheService.this.broadcastDeleted(key, filePath);
        } else {
         String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
         AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
        }
       }
      });
      task.execute(filePath);
     } else {
      this.cache.setFlag(key, false);
      this.cache.setStatus(key, CacheItem.CacheState.READY);
     }
    }
    return true;
   }
  }
 }
 return false;
}

/**
 * A plain download with no overwrite and no autoplay PendingIntent.
 */
public final boolean download(String key, boolean autoplay) {
 return downloadWithOptions(key, false, autoplay, null);
}

/**
 * Returns true if the key is already pending, already on disk, or handed to FileDownloader; false
 * if there is no map, the key is empty, or AudioCacheUtil.isNetworkAllowed() is false. A pending
 * key returns before the job count is raised, so a repeated request adds no job.
 */
public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
 if (isPending(key)) {
  return true;
 }
 // The foreground notification goes up before any check, so each exit below that does not start a
 // download calls finishJob to undo the raised count.
 NotificationCompat.Builder builder = getNotificationBuilder();
 String progressText = "";
 Notification notification = builder.setContentText(progressText).build();
 startForegroundNotification(notification);
 if (this.cache != null && key != null && key.length() > 0) {
  // overwrite only decides whether an existing file ends the request here; with overwrite set, a
  // fresh temp path is taken below and the download runs again.
  if (!overwrite && this.cache.hasFile(key)) {
   String filePath = this.cache.getFilePath(key);
   // An entry whose file has been removed from disk falls through and is downloaded again.
   if (new File(filePath).exists()) {
    this.cache.setStatus(key, CacheItem.CacheState.READY);
    broadcastAlreadyInCache(key, filePath);
    finishJob();
    return true;
   }
  }
  if (AudioCacheUtil.isNetworkAllowed()) {
   // The entry is set to QUEUED and given its temp path before the request goes out, and TO_PATH
   // is read back from the map so the downloader writes to the same place the map points to.
   this.cache.setStatus(key, CacheItem.CacheState.QUEUED);
   new File(this.cache.getCacheDirectory()).mkdirs();
   String tempPath = this.cache.createTempPath(key);
   this.cache.setFilePath(key, tempPath);
   Intent downloadIntent = new Intent(this, FileDownloader.class);
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", key);
   String toPath = this.cache.getFilePath(key);
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH", toPath);
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.ACCEPT_HEADER", "audio/*");
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", autoplay);
   // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each reply with currentFileName
   // to decide whether the reply belongs to the map that is current when it arrives.
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TIMESTAMP", System.currentTimeMillis());
   if (pendingIntent != null) {
    downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT", pendingIntent);
   }
   downloadIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.OVERWRITE", false);
   ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
   unacceptableMimeTypes.add("text/html");
   downloadIntent.putStringArrayListExtra("net.calsazo.MuhammadJibrelMp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
   startService(downloadIntent);
   // Marked pending after the request is sent; from then on isPending turns away repeats of this
   // key until a reply or updater result removes it.
   addPending(key);
   return true;
  }
 }
 finishJob();
 return false;
}

/**
 * This accessor and the ones below fall back to an empty value, NONE, -1 or false when there is no
 * map, as after onDestroy.
 */
public final CacheItem getItem(String key) {
 if (this.cache != null) {
  return this.cache.getItem(key);
 }
 return CacheItem.empty();
}

public final String getCacheDirectory() {
 if (this.cache != null) {
  return this.cache.getCacheDirectory();
 }
 return "";
}

public final String getFilePath(String key) {
 if (this.cache != null) {
  return this.cache.getFilePath(key);
 }
 return "";
}

@Override
public final int getProgress(String key) {
 if (this.cache != null) {
  return this.cache.getProgress(key);
 }
 return -1;
}

@Override
public final CacheItem.CacheState getStatus(String key) {
 if (this.cache != null) {
  return this.cache.getStatus(key);
 }
 return CacheItem.CacheState.NONE;
}

public final boolean hasFile(String key) {
 if (this.cache != null) {
  return this.cache.hasFile(key);
 }
 return false;
}

public final boolean isCached(String key) {
 if (this.cache != null) {
  return this.cache.isCached(key);
 }
 return false;
}

public final void setFlag(String key, boolean value) {
 if (this.cache != null) {
  this.cache.setFlag(key, value);
 }
}

public final void setStatus(String key, CacheItem.CacheState state) {
 if (this.cache != null) {
  this.cache.setStatus(key, state);
 }
}

/**
 * Drops the set once it is empty, so isPending and addPending see the same null state as before
 * the first download.
 */
private void removePending(String key) {
 if (this.pendingDownloads != null) {
  this.pendingDownloads.remove(key);
  if (this.pendingDownloads.isEmpty()) {
   this.pendingDownloads = null;
  }
 }
}

public final String getKey(String key) {
 if (this.cache != null) {
  return this.cache.getKey(key);
 }
 return "";
}

/**
 * Bound clients reach this service through ServiceBinder; onUnbind returning true makes Android
 * call onRebind for later binds.
 */
@Override
public IBinder onBind(Intent intent) {
 return new ServiceBinder<>(this);
}

@Override
public boolean onUnbind(Intent intent) {
 return true;
}

/**
 * Sets up, in this order, the broadcast manager, the notification channel, the map with its status
 * listener, and the four receivers. The broadcast manager must come first because every
 * registration and broadcast helper uses it.
 */
@Override
public void onCreate() {
 super.onCreate();
 this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

 this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
  String channelId = "audio_cache";
  String channelName = getString(R.string.audio_manager_notification_channel);
  // The notification makes no sound and is hidden on the lock screen.
  NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
  notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
  notificationChannel.setShowBadge(false);
  notificationChannel.enableLights(false);
  notificationChannel.enableVibration(false);
  this.notificationManager.createNotificationChannel(notificationChannel);
 }

 // The map built at construction is kept unless it is missing or EMPTY; either way statusForwarder
 // is attached so status reports from it are broadcast and mark the data as changed.
 if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
  this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
 }
 this.cache.statusListener = this.statusForwarder;

 // One receiver handles all five downloader outcomes; it is registered only when absent, and
 // onDestroy clears the reference.
 if (this.downloaderReceiver == null) {
  String downloaderAction = "net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.DOWNLOADED";
  IntentFilter filter = new IntentFilter(downloaderAction);
  String downloadingAction = "net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.DOWNLOADING";
  filter.addAction(downloadingAction);
  String progressAction = "net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.PROGRESS";
  filter.addAction(progressAction);
  String cancelledAction = "net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.CANCELLED";
  filter.addAction(cancelledAction);
  String errorAction = "net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.ERROR";
  filter.addAction(errorAction);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  this.downloaderReceiver = new FileDownloaderReceiver();
  if (this.downloaderReceiver != null) {
   this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
  }
 }

 if (this.saverReceiver == null) {
  String saverAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheSaver.broadcast.SAVED";
  IntentFilter filter = new IntentFilter(saverAction);
  String cancelledAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheSaver.broadcast.CANCELLED";
  filter.addAction(cancelledAction);
  String errorAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheSaver.broadcast.ERROR";
  filter.addAction(errorAction);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  this.saverReceiver = new AudioCacheSaverReceiver();
  if (this.saverReceiver != null) {
   this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
   // A newly registered saver receiver starts with no save in flight.
   this.savingFileName = "";
  }
 }

 if (this.loaderReceiver == null) {
  String loaderAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.LOADED";
  IntentFilter filter = new IntentFilter(loaderAction);
  String fileNotFoundAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  filter.addAction(fileNotFoundAction);
  String cancelledAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.CANCELLED";
  filter.addAction(cancelledAction);
  String errorAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.ERROR";
  filter.addAction(errorAction);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  this.loaderReceiver = new AudioCacheLoaderReceiver();
  if (this.loaderReceiver != null) {
   this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
   this.loadingFileName = "";
  }
 }

 if (this.updaterReceiver == null) {
  String updaterAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.broadcast.SAVED";
  IntentFilter filter = new IntentFilter(updaterAction);
  String cancelledAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.broadcast.CANCELLED";
  filter.addAction(cancelledAction);
  String errorAction = "net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.broadcast.ERROR";
  filter.addAction(errorAction);
  filter.addCategory(Intent.CATEGORY_DEFAULT);
  this.updaterReceiver = new AudioCacheUpdaterReceiver();
  if (this.updaterReceiver != null) {
   this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
  }
 }
}

/**
 * The receivers go first so no late reply reaches this instance. saveIfChanged runs before the map
 * is dropped because startSaver needs a non-null map. The listeners are then detached, since the
 * map can stay reachable through the static registry after this instance is gone.
 */
@Override
public void onDestroy() {
  if (this.downloaderReceiver != null) {
   this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
   this.downloaderReceiver = null;
  }
  if (this.saverReceiver != null) {
   this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
   this.saverReceiver = null;
   this.savingFileName = "";
  }
  if (this.loaderReceiver != null) {
   this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
   this.loaderReceiver = null;
   this.loadingFileName = "";
  }
  if (this.updaterReceiver != null) {
   this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
   this.updaterReceiver = null;
  }
  saveIfChanged();
  if (this.cache != null) {
   this.cache.statusListener = null;
   this.cache.deleteListener = null;
  }
  this.cache = null;
  super.onDestroy();
 }

/**
 * A null key or a null pending set gives false.
 */
final boolean isPending(String key) {
 if (this.pendingDownloads != null && key != null) {
  return this.pendingDownloads.contains(key);
 }
 return false;
}

/**
 * Handles the five FileDownloader broadcasts. An event needs a non-empty FROM_URI, and changes the
 * map only if its cache file name matches currentFileName or its key is already cached in the
 * current map; a DOWNLOADING, PROGRESS, CANCELLED or ERROR event with an empty FROM_URI is
 * ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  String fileName = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.AUDIO_CACHE_FILENAME");
  // Downloader events carry the cache file name that was current when the request was sent.
  // isCurrentFile is false once switchCache has moved to another file. Such events are then
  // applied here only if the key is cached in the current map.
  boolean isCurrentFile = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);

  if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
   String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   if (fromUri != null && fromUri.length() > 0) {
    if (isCurrentFile || AudioCacheService.this.cache.isCached(fromUri)) {
     String toPath = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH");
     // Re-adding the key as pending means the later DOWNLOADED, CANCELLED or ERROR reply for it
     // still closes its job even when the reply carries another cache file name.
     AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
     AudioCacheService.this.addPending(fromUri);
     AudioCacheService.this.broadcastDownloading(fromUri, toPath);
    }
    return;
   }
  } else if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
   String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   if (fromUri != null && fromUri.length() > 0) {
    if (isCurrentFile || AudioCacheService.this.cache.isCached(fromUri)) {
     String toPath = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH");
     AudioCacheService.this.cache.setFlag(fromUri, true);
     AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
     // The autoplay PendingIntent is sent only when AUTOPLAY is true; a PendingIntent that has
     // been cancelled is skipped without error.
     if (intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false)) {
      PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT");
      if (autoplayIntent != null) {
       try {
        autoplayIntent.send();
       } catch (PendingIntent.CanceledException ignored) {
       }
      }
     }
     // manageJob = isCurrentFile ? true : isPending(fromUri)
     boolean manageJob;
     if (!isCurrentFile && !AudioCacheService.this.isPending(fromUri)) {
      manageJob = false;
     } else {
      manageJob = true;
     }
     // finishJob runs after the flag and status are set, so a save started when the count reaches
     // zero already includes this download.
     AudioCacheService.this.removePending(fromUri);
     AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
     if (manageJob) {
      AudioCacheService.this.finishJob();
     }
    }
    // A reply for another cache file is handed to AudioCacheUpdater with that file's name, even
    // when the key is absent from the current map. For example, with currentFileName "b" and a
    // reply naming "a", the updater writes the entry into "a", while the map for "b" changes only
    // if it already caches the key. startUpdater drops the reply if the name, key or path is
    // empty.
    if (!isCurrentFile) {
     String toPath = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH");
     AudioCacheService.this.startUpdater(fileName, fromUri, toPath, intent);
    }
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
   String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   if (fromUri != null && fromUri.length() > 0) {
    if (isCurrentFile || AudioCacheService.this.cache.isCached(fromUri)) {
     long progressBytes = intent.getLongExtra("net.calsazo.MuhammadJibrelMp3.extra.PROGRESS_BYTES", 0L);
     long totalBytes = intent.getLongExtra("net.calsazo.MuhammadJibrelMp3.extra.TOTAL_BYTES", 0L);
     String toPath = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH");
     String title = "";
     if (toPath != null) {
      title = AudioCacheService.getFileName(toPath);
     }
     NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
     NotificationCompat.Builder withTitle = builder.setContentText(title);
     // The byte counts are narrowed to int for setProgress; for example 300000 of 1200000 bytes
     // shows a quarter-full bar. The builder is shared, so this text and progress carry into later
     // builds, and downloadWithOptions resets only the text.
     int progress = (int) progressBytes;
     int max = (int) totalBytes;
     NotificationCompat.Builder withProgress = withTitle.setProgress(max, progress, false);
     Notification notification = withProgress.build();
     AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
    }
    return;
   }
  } else if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
   String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   if (fromUri != null && fromUri.length() > 0) {
    if (isCurrentFile || AudioCacheService.this.cache.isCached(fromUri)) {
     AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
     // The status is set for any matching entry, but the job is closed only for the current file
     // or a key this instance has pending, so an event for an untracked download does not lower
     // another download's job count.
     if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
      AudioCacheService.this.removePending(fromUri);
      AudioCacheService.this.finishJob();
     }
    }
    return;
   }
  } else if ("net.calsazo.MuhammadJibrelMp3.FileDownloader.broadcast.ERROR".equals(action)) {
   String fromUri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   if (fromUri != null && fromUri.length() > 0) {
    if (isCurrentFile || AudioCacheService.this.cache.isCached(fromUri)) {
     AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
     // With a message, the ERROR broadcast names the key; without one, broadcastError sends it
     // with an empty FILE.
     String errorMessage = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE");
     if (errorMessage != null && errorMessage.length() > 0) {
      AudioCacheService service = AudioCacheService.this;
      Intent errorIntent = new Intent();
      errorIntent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE", errorMessage);
      errorIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE", fromUri);
      service.localBroadcastManager.sendBroadcast(errorIntent);
     } else {
      AudioCacheService.this.broadcastError();
     }
     if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
      AudioCacheService.this.removePending(fromUri);
      AudioCacheService.this.finishJob();
     }
    }
    return;
   }
  }
 }
}

/**
 * Accepts only replies whose FILENAME equals savingFileName, so replies for an earlier save of
 * another file are dropped. Only SAVED calls markSaved; after CANCELLED or ERROR the change time
 * stays ahead of the save time, so the next saveIfChanged tries again. Every accepted outcome
 * clears savingFileName so the same name can be saved again.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if ("net.calsazo.MuhammadJibrelMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
    AudioCacheService.this.markSaved();
    AudioCacheService.this.broadcastSaved(filename);
    AudioCacheService.this.savingFileName = "";
    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
     AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
     AudioCacheService.this.pendingFileName = "";
    }
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
    AudioCacheService.this.broadcastCancelled(filename);
    AudioCacheService.this.savingFileName = "";
    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
     AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
     AudioCacheService.this.pendingFileName = "";
    }
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
    AudioCacheService.this.broadcastError();
    AudioCacheService.this.savingFileName = "";
    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
     AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
     AudioCacheService.this.pendingFileName = "";
    }
   }
   return;
  }
 }
}

/**
 * LOADED with MERGE_AND_DELETE goes through mergeAndDelete and broadcasts LOADED only if that
 * succeeds. A plain LOADED is applied only for currentFileName: selectCache then takes the map
 * registered under that name and gives it the placeholder map through mergeFrom.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if ("net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (filename != null && filename.length() > 0) {
    if (intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.MERGE_AND_DELETE", false)) {
     if (AudioCacheService.this.mergeAndDelete(filename)) {
      AudioCacheService.this.markChanged();
      AudioCacheService.this.broadcastLoaded(filename);
      return;
     }
    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
     // loadingFileName still holds this name during the call when this load was started by
     // startLoad, so the startLoad inside selectCache does not issue a second load; it is cleared
     // only afterwards.
     AudioCacheService.this.selectCache(filename, true);
     if (filename.equals(AudioCacheService.this.pendingFileName)) {
      AudioCacheService.this.pendingFileName = "";
     }
     AudioCacheService.this.markChanged();
     AudioCacheService.this.broadcastLoaded(filename);
     AudioCacheService.this.loadingFileName = "";
    }
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
    AudioCacheService.this.broadcastCancelled(filename);
    AudioCacheService.this.loadingFileName = "";
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.MERGE_AND_DELETE", false)) {
    AudioCacheService.markNotFound(AudioCacheService.this, filename);
   } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
    AudioCacheService.this.broadcastError();
    AudioCacheService.this.loadingFileName = "";
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
   String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
   if (!intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.MERGE_AND_DELETE", false)
     && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
    AudioCacheService.this.broadcastError();
    AudioCacheService.this.loadingFileName = "";
   }
  }
 }
}

/**
 * Handles AudioCacheUpdater replies, which follow downloads whose cache file was not current when
 * they finished. CANCELLED and ERROR only close the job, and only for a key that is still pending.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if ("net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
   String key = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.KEY");
   if (key != null && key.length() > 0) {
    String path = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.PATH");
    if (intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false)) {
     PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT");
     if (autoplayIntent != null) {
      try {
       autoplayIntent.send();
      } catch (PendingIntent.CanceledException ignored) {
      }
     }
    }
    // DOWNLOADED is broadcast in both branches; only a still-pending key also closes its job,
    // which avoids a second finishJob when FileDownloaderReceiver has already closed it and
    // removed the key.
    if (AudioCacheService.this.isPending(key)) {
     AudioCacheService.this.removePending(key);
     AudioCacheService.this.broadcastDownloaded(key, path);
     AudioCacheService.this.finishJob();
    } else {
     AudioCacheService.this.broadcastDownloaded(key, path);
    }
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
   String key = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.KEY");
   if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
    AudioCacheService.this.removePending(key);
    AudioCacheService.this.finishJob();
   }
   return;
  } else if ("net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
   String key = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.KEY");
   if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
    AudioCacheService.this.removePending(key);
    AudioCacheService.this.finishJob();
   }
  }
 }
}

/**
 * For example, a change at 5000 ms after a save at 4000 ms gives true; a markSaved at 6000 ms then
 * gives false until the next change.
 */
private boolean hasChanges() {
 return this.lastChangeTime > this.lastSaveTime;
}

private void broadcastAlreadyInCache(String uri, String path) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", uri);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH", path);
 this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled(String filename) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.CANCELLED");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME", filename);
 this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDeleted(String key, String path) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DELETED");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", key);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH", path);
 this.localBroadcastManager.sendBroadcast(intent);
}

/**
 * Carries no message and an empty FILE, so receivers cannot tie this error to a key.
 */
final void broadcastError() {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE", "");
 this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastErrorMessage(String key, String message) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.ERROR");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.ERROR_MESSAGE", message);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILE", key);
 this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloaded(String key, String path) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADED");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", key);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH", path);
 this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastLoaded(String filename) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.LOADED");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME", filename);
 this.localBroadcastManager.sendBroadcast(intent);
}

private void broadcastSaved(String filename) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.SAVED");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME", filename);
 this.localBroadcastManager.sendBroadcast(intent);
}

private void broadcastDownloading(String uri, String path) {
 Intent intent = new Intent();
 intent.setAction("net.calsazo.MuhammadJibrelMp3.AudioCache.broadcast.DOWNLOADING");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI", uri);
 intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.TO_PATH", path);
 this.localBroadcastManager.sendBroadcast(intent);
}

/**
 * The clamp keeps the count from going negative when a reply closes a job that was never counted,
 * as when a reply matched by cache file name arrives with no active job. On reaching zero, the map
 * is saved if it changed, and then stopForeground(true) removes the notification.
 */
private void finishJob() {
 this.activeJobs--;
 if (this.activeJobs <= 0) {
  this.activeJobs = 0;
  saveIfChanged();
  stopForeground(true);
 }
}

/**
 * Built once and reused for every notification. The channel id matches the channel created in
 * onCreate on Android O and later, and setOnlyAlertOnce keeps progress updates from alerting again
 * after the first.
 */
private NotificationCompat.Builder getNotificationBuilder() {
 if (this.notificationBuilder == null) {
  String channelId = "audio_cache";
  this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(getString(R
    .string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
   .setSmallIcon(android.R.drawable.stat_sys_download)
   .setTicker("")
   .setOnlyAlertOnce(true)
   .setOngoing(true)
   .setShowWhen(false);
 }
 return this.notificationBuilder;
}

/**
 * Saves the current map under currentFileName only when there are unsaved changes; startSaver
 * ignores an empty name, so an unnamed map is not written here.
 */
private void saveIfChanged() {
 if (hasChanges()) {
  startSaver(this.currentFileName, this.cache);
 }
}

@Override
public void onLowMemory() {
 super.onLowMemory();
}

/**
 * Handles START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE; SET_ITEM and unknown actions do
 * nothing. START_NOT_STICKY means the system does not recreate the service after killing it unless
 * new start intents are pending.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
 String action = intent.getAction();
 if (action.equals("net.calsazo.MuhammadJibrelMp3.AudioCache.action.START")) {
  // Starting the service needs no further work.
 } else if (action.equals("net.calsazo.MuhammadJibrelMp3.AudioCache.action.SAVE_CACHE")) {
  String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
  // An absent or empty FILENAME falls back to the current file name; if both are empty, the empty
  // name reaches startSaver, which does nothing.
  if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
   filename = this.currentFileName;
  }
  boolean onlyIfChanged = intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.ONLY_IF_CHANGED", false);
  // Without ONLY_IF_CHANGED the save always runs; requestSave sets the flag so it saves only after
  // a change.
  if (!onlyIfChanged || hasChanges()) {
   saveFile(filename);
  }
 } else if (action.equals("net.calsazo.MuhammadJibrelMp3.AudioCache.action.LOAD_CACHE")) {
  String filename = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME");
  if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
   filename = this.currentFileName;
  }
  startLoad(filename);
 } else if (!action.equals("net.calsazo.MuhammadJibrelMp3.AudioCache.action.SET_ITEM")) {
  if (action.equals("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DOWNLOAD")) {
   String uri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   boolean overwrite = intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.OVERWRITE", false);
   boolean autoplay = intent.getBooleanExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY", false);
   PendingIntent pendingIntent = intent.getParcelableExtra("net.calsazo.MuhammadJibrelMp3.extra.AUTOPLAY_INTENT");
   downloadWithOptions(uri, overwrite, autoplay, pendingIntent);
  } else if (action.equals("net.calsazo.MuhammadJibrelMp3.AudioCache.action.DELETE")) {
   String uri = intent.getStringExtra("net.calsazo.MuhammadJibrelMp3.extra.FROM_URI");
   deleteCachedFile(uri);
  }
 }
 return START_NOT_STICKY;
}

private void saveFile(String filename) {
 startSaver(filename, this.cache);
}

/**
 * Registers the current map under its name before saving, so switchCache can later find and reuse
 * it through getCache instead of loading it from disk.
 */
private void saveCurrent() {
 registerCache(this.currentFileName, this.cache);
 saveFile(this.currentFileName);
}

@Override
public void onTaskRemoved(Intent intent) {
 super.onTaskRemoved(intent);
}

public final void setProgress(String key, int progress) {
 if (this.cache != null) {
  this.cache.setProgress(key, progress);
 }
}

public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
 if (this.cache != null) {
  this.cache.setProgressAndStatus(key, progress, state);
 }
}

/**
 * Returns null for an empty name, before any map is registered, or for a name that is not
 * registered.
 */
public static AudioCacheMap getCache(String filename) {
 if (filename != null && filename.length() > 0) {
  if (cacheRegistry != null) {
   return cacheRegistry.get(filename);
  }
  return null;
 }
 return null;
}

/**
 * A null map removes the name and an empty name is ignored. The registry is a ConcurrentHashMap,
 * so concurrent reads and writes need no extra locking.
 */
public static void registerCache(String filename, AudioCacheMap cache) {
 if (filename != null && filename.length() > 0) {
  if (cacheRegistry == null) {
   cacheRegistry = new ConcurrentHashMap<>();
  }
  if (cacheRegistry != null) {
   if (cache != null) {
    cacheRegistry.put(filename, cache);
   } else {
    cacheRegistry.remove(filename);
   }
  }
 }
}

/**
 * Asks AudioCacheLoader for another cache file with MERGE_AND_DELETE unless the file is current or
 * was marked not found; the LOADED reply then goes to mergeAndDelete. filename must not be null.
 */
public final void loadAndMerge(String filename) {
 if (filename.length() > 0
   && !AudioCacheService.isNotFound(this, filename)
   && !filename.equals(this.currentFileName)) {
  Intent intent = new Intent(this, AudioCacheLoader.class);
  intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME", filename);
  intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.MERGE_AND_DELETE", true);
  startService(intent);
 }
}

/**
 * Succeeds only when key is not the current file and a loaded map is registered under it. That map
 * gets this service's listeners, is given the current map through mergeFrom, and becomes the
 * current map under currentFileName; the stored file named key is then deleted from app storage,
 * marked not found and removed from the registry so it is not merged again.
 */
private boolean mergeAndDelete(String key) {
 if (key != null && key.length() > 0 && !key.equals(this.currentFileName)) {
  AudioCacheMap oldCache = getCache(key);
  if (oldCache != null) {
   if (oldCache != null) {
    oldCache.deleteListener = this.deleteListener;
    oldCache.statusListener = this.statusForwarder;
    if (oldCache != this.cache && this.cache != null) {
     oldCache.mergeFrom(this.cache);
    }
    this.cache = oldCache;
    registerCache(this.currentFileName, this.cache);
   }
   File file = getFileStreamPath(key);
   String filePath = file.getAbsolutePath();
   if (file.exists()) {
    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
     @Override
     public final void onResult(boolean success) {
     }
    });
    // The delete result is ignored; markNotFound below already keeps this name from being loaded
    // again.
    task.execute(filePath);
   }
   markNotFound(this, key);
   if (key != null && key.length() > 0 && cacheRegistry != null) {
    cacheRegistry.remove(key);
   }
   return true;
  }
 }
 return false;
}

private static final String PREF_NAME = "AudioCacheService";

/**
 * With a map registered for filename, that map becomes current and, when mergeTransient is set,
 * receives the previous map through mergeFrom. Without one, an empty map is registered as a
 * placeholder and a load is started; if the name is still current when its LOADED reply arrives,
 * selectCache runs again with mergeTransient true. currentFileName is updated last in both cases.
 */
private void selectCache(String filename, boolean mergeTransient) {
 AudioCacheMap found = getCache(filename);
 if (found == null) {
  this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
  this.cache.statusListener = this.statusForwarder;
  registerCache(filename, this.cache);
  startLoad(filename);
 } else {
  found.deleteListener = this.deleteListener;
  found.statusListener = this.statusForwarder;
  if (mergeTransient && this.cache != null && found != this.cache) {
   found.mergeFrom(this.cache);
  }
  this.cache = found;
 }
 this.currentFileName = filename;
}

/**
 * Ignores an empty name and a name already being loaded, so overlapping requests for one file
 * start a single load.
 */
final void startLoad(String key) {
 if (key != null && key.length() > 0 && !key.equals(this.loadingFileName)) {
  Intent intent = new Intent(this, AudioCacheLoader.class);
  intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME", key);
  this.loadingFileName = key;
  startService(intent);
  if (key.equals(this.pendingFileName)) {
   this.pendingFileName = "";
  }
 }
}

/**
 * The map is registered under key before the saver starts, so it is reachable through
 * getCache(key) by then. ContextCompat.startForegroundService requires AudioCacheSaver to call
 * startForeground soon after it starts on Android O and later.
 */
private void startSaver(String key, AudioCacheMap cache) {
 if (key != null && key.length() > 0 && cache != null) {
  if (!key.equals(this.savingFileName)) {
   Intent intent = new Intent(this, AudioCacheSaver.class);
   registerCache(key, cache);
   intent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.FILENAME", key);
   this.savingFileName = key;
   ContextCompat.startForegroundService(this, intent);
  }
 }
}

/**
 * Copies every extra of the downloader reply, including any autoplay settings, then sets the cache
 * file name, key and path explicitly. Nothing is sent if any of these three is empty.
 */
private void startUpdater(String filename, String key, String path, Intent originalIntent) {
 if (filename != null && !filename.isEmpty()) {
  if (key != null && !key.isEmpty()) {
   if (path != null && !path.isEmpty()) {
    Intent updaterIntent = new Intent("net.calsazo.MuhammadJibrelMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    if (originalIntent != null) {
     Bundle extras = originalIntent.getExtras();
     updaterIntent.putExtras(extras);
    }
    updaterIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.AUDIO_CACHE_FILENAME", filename);
    updaterIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.KEY", key);
    updaterIntent.putExtra("net.calsazo.MuhammadJibrelMp3.extra.PATH", path);
    ContextCompat.startForegroundService(this, updaterIntent);
   }
  }
 }
}

/**
 * Stored as a boolean under "notfound_" followed by the name, for example "notfound_old.cache" for
 * a file called old.cache; apply writes it in the background.
 */
private static void markNotFound(Context context, String key) {
 if (key != null && key.length() > 0) {
  SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
  if (prefs != null) {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null) {
    editor.putBoolean("notfound_" + key, true);
    editor.apply();
   }
  }
 }
}

/**
 * Reads the flag that markNotFound writes; an empty name, or one never marked, gives false.
 */
private static boolean isNotFound(Context context, String key) {
 if (key != null && key.length() > 0) {
  SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
  if (prefs != null) {
   return prefs.getBoolean("notfound_" + key, false);
  }
 }
 return false;
}

/**
 * Nothing happens for an empty name or the current name. A named current map is saved and
 * registered first, and the target is then selected without merging, so the two files stay apart;
 * an unnamed map has its entries merged into the target, and with no map at all the target is
 * selected without merging. For example, after downloads into the unnamed map, switchCache("a")
 * merges them into a, and a later switchCache("b") saves a and selects b on its own. filename must
 * not be null.
 */
public final void switchCache(String filename) {
 if (filename.length() > 0) {
  if (this.cache != null) {
   if (filename.equals(this.currentFileName)) {
    return;
   }
   if (this.currentFileName != null && this.currentFileName.length() > 0) {
    saveCurrent();
   } else {
    selectCache(filename, true);
    return;
   }
  }
  selectCache(filename, false);
 }
}
}
