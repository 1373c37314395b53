/*
 * Turns durations and byte counts into display text. Seconds are scaled to milliseconds and passed
 * to TimeFormatter. Sizes go through Android's Formatter.formatShortFileSize into a format string
 * the caller supplies. Byte counts become the KiB units of a progress bar.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for the episode screen's total time and download progress.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Seconds (an AudioItem's duration) in the same form as TimeFormatter: "m:ss", or "h:mm:ss"
     * from one hour on.
     */
    public static String formatSeconds(int seconds) {
        // The multiplication is int arithmetic, so this holds for up to Integer.MAX_VALUE / 1000
        // seconds, about 2.1 million.
        return TimeFormatter.format(seconds * 1000);
    }

    /**
     * format takes the done and total sizes as %1$s and %2$s, e.g. "Downloading 1.2 MB of 5.0 MB".
     */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        // Each size picks its own unit in formatShortFileSize, so done and total may differ in
        // unit, e.g. 900 KB of 1.2 MB.
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * format takes the size as %1$s, e.g. "Downloading 1.2 MB".
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes in the unit of the download progress bar: KiB, so sizes up to 2 TiB fit in an int.
     */
    public static int bytesToProgress(long bytes) {
        // Integer division truncates: 1,535 bytes gives 1, and anything under 1024 bytes gives 0.
        return (int) (bytes / 1024);
    }
}
