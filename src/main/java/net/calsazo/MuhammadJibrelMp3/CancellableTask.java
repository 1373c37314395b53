/*
 * Lets screens hold background fetches behind one cancel method and receive audio tags through a
 * callback.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * A background track-info fetch that the screens keep so that they can cancel it. The AsyncTask
 * subclasses satisfy it through AsyncTask.cancel(boolean).
 */
public interface CancellableTask {
  /**
   * AsyncTask.cancel returns false when the task has already finished or been cancelled.
   */
  boolean cancel(boolean mayInterruptIfRunning);

  /**
   * Receives the tags read from an audio file. Any argument may be null.
   */
  interface AudioMetadataListener {
    void onMetadataLoaded(String title, String album, String artist, String year);
  }
}
