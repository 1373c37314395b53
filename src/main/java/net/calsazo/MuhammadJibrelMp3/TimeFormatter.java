/*
 * Turns a millisecond count into clock text for the time labels, with two-digit seconds.
 */
package net.calsazo.MuhammadJibrelMp3;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public class TimeFormatter {

  /**
   * Milliseconds to "m:ss", or "h:mm:ss" from one hour on. The digits are always ASCII, like the
   * "0:00" the screens write themselves. A negative value (unknown) gives "0:00".
   */
  public static String format(int millis) {
    // Integer division drops partial seconds: 3,725,999 ms gives 3725 s, so 1 h, 2 min and 5 s,
    // shown as "1:02:05"; 59,999 ms gives "0:59".
    int totalSeconds = millis > 0 ? millis / 1000 : 0;
    int hours = totalSeconds / 3600;
    int minutes = (totalSeconds / 60) % 60;
    int seconds = totalSeconds % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
