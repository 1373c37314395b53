/*
 * Turns feed date text into a Date with a fixed English pattern, and returns null instead of
 * throwing when the text does not match.
 */
package net.calsazo.MuhammadJibrelMp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publish dates of podcast feeds.
 */
public final class DateParser {

    /**
     * RFC 822, as feeds give it: "Tue, 10 Jun 2003 04:00:00 GMT".
     */
    private static final String PATTERN = "EEE, d MMM yyyy HH:mm:ss z";

    private DateParser() {
    }

    /**
     * The date in text, or null when it does not fit the pattern.
     */
    public static Date parse(String text) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        try {
            // Whitespace around the text from the feed is trimmed before parsing.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
