/*
 * Two play modes; stored preference values are compared with these names, so renaming a constant
 * makes saved values stop matching.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * What the episode screen's play does: stream the episode from its URL, or download it into the
 * audio cache (a later play plays it from there). The DEFAULT_PLAY_MODE preference values are
 * exactly these names.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
