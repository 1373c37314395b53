/*
 * Public, mutable holder for a track's artist, album and year; each field starts null.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Tags read from an audio file, handed to a TrackTagsCallback.
 */
public class TrackTags {
  public String artist;
  public String album;
  public String year;
}
