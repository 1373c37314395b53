/*
 * Fourteen states of a playlist manager: loading, saving and expanding with their results, errors
 * and cancellations, plus freshness, a missing playlist and UNKNOWN.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Status of a playlist manager. It is persisted by name() in SharedPreferences and sent as the
 * "...PlaylistManager.extra.STATUS" extra, then read back with valueOf, so the names must not
 * change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    SAVED,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
