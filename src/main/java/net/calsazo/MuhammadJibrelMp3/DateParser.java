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
     * RFC 822 dates with and without the day name ("Tue, 10 Jun 2003 04:00:00 GMT"), then ISO
     * dates ("2003-06-10"; the time of an ISO date-time is ignored).
     */
    private static final String[] PATTERNS = new String[] {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd"};

    private DateParser() {
    }

    /**
     * The date in text, or null when no pattern fits.
     */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
