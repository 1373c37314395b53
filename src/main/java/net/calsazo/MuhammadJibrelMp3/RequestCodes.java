/*
 * Keeps one process-wide counter whose atomic increment gives every caller, on any thread, a
 * distinct value; the first call returns 1.
 */
package net.calsazo.MuhammadJibrelMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that a PendingIntent
 * created with flags 0 is never matched to an older one with other extras.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
