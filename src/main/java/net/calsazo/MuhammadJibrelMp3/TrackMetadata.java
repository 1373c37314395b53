/*
 * Holds the six counts and the song title that RemoteTrackInfoTask.parse fills in. The ints
 * default to 0 and the title to the empty string.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Live-stream statistics as read from a Shoutcast statistics page (7.html). The counts are shown in
 * the shoutcast section of the track info dialog.
 */
public class TrackMetadata {
  // The one shared instance for "no metadata"; the screens compare against it by identity.
  private static final TrackMetadata EMPTY = new TrackMetadata();

  public int status;
  public int currentListeners;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  /**
   * Always the same instance, so its public fields must not be written, or every holder would see
   * the change.
   */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  // never null: "" when the stream reports no song
  public String getSongTitle() {
    return songTitle;
  }

  void setSongTitle(String title) {
    // Package-private, so only classes in this package can set the title.
    songTitle = title;
  }
}
