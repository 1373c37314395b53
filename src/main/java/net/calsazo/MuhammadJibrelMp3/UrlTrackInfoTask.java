/*
 * Reads an audio source's metadata on a background thread and hands it to one of two receiver
 * kinds. doInBackground fills a MediaMetadataRetriever, reads it through
 * LocalTrackInfoTask.readTags and always releases it. onPostExecute then forwards the result to
 * LocalTrackInfoTask.deliver.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (or a local file path) with MediaMetadataRetriever. Like
 * LocalTrackInfoTask, the result goes to the callback on the main thread.
 */
public class UrlTrackInfoTask extends AsyncTask<String, Void, AudioItem.AudioMetadata> implements CancellableTask {
  private final LocalTrackInfoTask.Observer observer;
  private final CancellableTask.AudioMetadataListener listener;

  /**
   * Each constructor sets one receiver and leaves the other null; deliver is given both.
   */
  public UrlTrackInfoTask(LocalTrackInfoTask.Observer observer) {
    this.observer = observer;
    this.listener = null;
  }

  public UrlTrackInfoTask(CancellableTask.AudioMetadataListener listener) {
    this.observer = null;
    this.listener = listener;
  }

  @Override
  protected AudioItem.AudioMetadata doInBackground(String... urls) {
    // Only the first argument is used, so execute must be given at least one.
    String url = urls[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // a url such as http://host/a.mp3 is read over the network, a plain path from the file
      if (url.contains("://")) {
        retriever.setDataSource(url, new HashMap<String, String>());
      } else {
        retriever.setDataSource(url);
      }
      return LocalTrackInfoTask.readTags(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws for a file it cannot reach or parse
      return new AudioItem.AudioMetadata();
    } finally {
      // Runs on success and on the failure path alike, so the retriever is released exactly once.
      LocalTrackInfoTask.release(retriever);
    }
  }

  @Override
  protected void onPostExecute(AudioItem.AudioMetadata metadata) {
    LocalTrackInfoTask.deliver(metadata, observer, listener);
  }
}
