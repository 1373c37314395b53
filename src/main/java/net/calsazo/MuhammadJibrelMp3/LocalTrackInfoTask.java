/*
 * Runs MediaMetadataRetriever on a worker thread against one asset's descriptor range, then hands
 * the tags back on the main thread. doInBackground opens and reads the retriever, always releases
 * it and closes the descriptor. onPostExecute passes the result to whichever callback kind the
 * constructor received. The helpers readTags, release and deliver are static and take everything
 * they need as arguments.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset with MediaMetadataRetriever. The result goes to the callback
 * on the main thread; a file whose tags cannot be read gives metadata with every field null.
 */
public class LocalTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, AudioItem.AudioMetadata> implements CancellableTask {

  /**
   * Receives the whole metadata object; the listener form instead gets its four fields as separate
   * arguments.
   */
  public interface Observer {
    void retrievalComplete(AudioItem.AudioMetadata metadata);
  }

  private final Observer observer;
  private final CancellableTask.AudioMetadataListener listener;

  /**
   * Each constructor sets exactly one of the two callbacks and leaves the other null; deliver uses
   * the observer when it is present.
   */
  public LocalTrackInfoTask(Observer observer) {
    this.observer = observer;
    this.listener = null;
  }

  public LocalTrackInfoTask(CancellableTask.AudioMetadataListener listener) {
    this.observer = null;
    this.listener = listener;
  }

  @Override
  protected AudioItem.AudioMetadata doInBackground(AssetFileDescriptor... afds) {
    // Only the first descriptor is read, so execute must be given one.
    AssetFileDescriptor afd = afds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Offset and length limit the retriever to this asset's bytes, since an asset descriptor can
      // point into a larger packaged file.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws for a file it cannot parse
      return new AudioItem.AudioMetadata();
    } finally {
      // Runs on both the success path and the empty-metadata path. The descriptor is closed here,
      // so the caller must not reuse it after execute.
      release(retriever);
      try {
        afd.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(AudioItem.AudioMetadata metadata) {
    deliver(metadata, observer, listener);
  }

  // title, album, artist, year; the retriever has no key for the comment, which stays null
  static AudioItem.AudioMetadata readTags(MediaMetadataRetriever retriever) {
    AudioItem.AudioMetadata metadata = new AudioItem.AudioMetadata();
    metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    metadata.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return metadata;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException ignored) {
    }
  }

  static void deliver(AudioItem.AudioMetadata metadata, Observer observer,
                      CancellableTask.AudioMetadataListener listener) {
    if (observer != null) {
      observer.retrievalComplete(metadata);
    } else {
      // The listener receives title, album, artist and date in that order.
      listener.onMetadataLoaded(metadata.title, metadata.album, metadata.artist, metadata.date);
    }
  }
}
