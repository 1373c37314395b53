/*
 * Handles each start intent one at a time on the IntentService worker thread. The intent carries
 * the AudioItem, its playlist folder and the RingtoneManager type, which defaults to
 * TYPE_RINGTONE. From Android 10 the media store creates the file through insertIntoSoundsFolder.
 * Before that, copyToSoundsFolder writes the file into the public folder and register records it
 * by path. Both routes use open for the source stream, copy for the bytes and soundValues for the
 * row. Only a non-null uri becomes the default sound; an IOException or a null uri leads to the
 * ERROR broadcast.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it in the media
 * store and makes it the default sound of that type. The track comes from the download cache when
 * it holds the file, else from the APK assets, a local file or the remote url. The outcome is sent
 * as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "net.calsazo.MuhammadJibrelMp3.SetRingtoneService.";
  private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  private static final String RINGTONE_SET_BROADCAST = PREFIX + "RINGTONE_SET";
  private static final String ERROR_BROADCAST = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

    // done becomes true only after the default is set, so a failure at any earlier step sends
    // ERROR_BROADCAST.
    boolean done = false;
    try {
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        uri = insertIntoSoundsFolder(item, folder, type);
      } else {
        File target = copyToSoundsFolder(item, folder, type);
        uri = register(item, target, type);
      }
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        done = true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The broadcast is local, so only receivers registered with LocalBroadcastManager in this
    // process get it. Every run that returns normally sends exactly one.
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(done ? RINGTONE_SET_BROADCAST : ERROR_BROADCAST));
  }

  // e.g. ".../Ringtones/1.wav" for the item "http://localhost:8765/audio/1.wav"
  private File copyToSoundsFolder(AudioItem item, String folder, int type) throws IOException {
    File dir = Environment.getExternalStoragePublicDirectory(soundsDirectory(type));
    // A folder that already exists is fine. If it cannot be made, the FileOutputStream below
    // throws FileNotFoundException, an IOException, and the error is reported.
    dir.mkdirs();
    // A file of the same name already in the folder is overwritten, since FileOutputStream
    // truncates it.
    File target = new File(dir, Uri.parse(item.file).getLastPathSegment());
    copy(open(item, folder), new FileOutputStream(target));
    return target;
  }

  // From Android 10 the media store makes the file: the row is added to the sounds folder and the
  // track is written through its uri.
  private Uri insertIntoSoundsFolder(AudioItem item, String folder, int type) throws IOException {
    String name = Uri.parse(item.file).getLastPathSegment();
    // RELATIVE_PATH takes the folder name with a trailing slash, for example "Ringtones/".
    String directory = soundsDirectory(type) + "/";
    ContentResolver resolver = getContentResolver();
    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    ContentValues values = soundValues(item, name, type);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    Uri uri = resolver.insert(contentUri, values);
    // When the insert returns null nothing is copied, and the null uri makes onHandleIntent send
    // ERROR.
    if (uri != null) {
      copy(open(item, folder), resolver.openOutputStream(uri));
    }
    return uri;
  }

  private static String soundsDirectory(int type) {
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      return Environment.DIRECTORY_NOTIFICATIONS;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      return Environment.DIRECTORY_ALARMS;
    }
    return Environment.DIRECTORY_RINGTONES;
  }

  // closes both streams
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      // The nested finally blocks close out before in, and in is still closed when closing out
      // throws.
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  private InputStream open(AudioItem item, String folder) throws IOException {
    // a finished download of the item is used before anything else
    String cached = AudioCacheUtil.getCachedFile(item.file);
    if (cached != null) {
      return new FileInputStream(cached);
    }
    if (item.isAsset()) {
      // asset paths are relative to the playlist folder when it has one
      String fileName = item.file;
      if (folder != null && !"".equals(folder)) {
        // For example, folder "sura" and file "1.mp3" open the asset "sura/1.mp3"; a null or empty
        // folder leaves the name as it is.
        fileName = folder + "/" + fileName;
      }
      return getAssets().open(fileName);
    }
    if (item.isLocalFile()) {
      return new FileInputStream(item.file);
    }
    // Anything else is treated as a url. A malformed one throws MalformedURLException, an
    // IOException, which ends in the ERROR broadcast.
    return new URL(item.file).openStream();
  }

  private Uri register(AudioItem item, File file, int type) {
    String path = file.getAbsolutePath();
    // getContentUriForPath chooses the internal or external audio table to match the storage
    // volume the path lies on.
    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
    ContentValues values = soundValues(item, file.getName(), type);
    // Rows made before Android 10 point at the file by its DATA path; the Android 10 route sets
    // RELATIVE_PATH instead.
    values.put(MediaStore.MediaColumns.DATA, path);
    return getContentResolver().insert(contentUri, values);
  }

  private static ContentValues soundValues(AudioItem item, String fileName, int type) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE,
        item.title != null && item.title.length() > 0 ? item.title : fileName);
    // guessContentTypeFromName returns null for an unknown extension, and the row then stores a
    // null MIME type.
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
    // For the three RingtoneManager types exactly one sound flag is true. IS_MUSIC is false, so
    // the copy is not listed as music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    return values;
  }
}
