/*
 * Single-method listener through which a read TrackTags value, or null, reaches its consumer.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Called on the main thread with the tags of a track, or null when none could be read.
 */
public interface TrackTagsCallback {
  void onTagsRead(TrackTags tags);
}
