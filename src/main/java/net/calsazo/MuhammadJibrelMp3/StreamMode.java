package net.calsazo.MuhammadJibrelMp3;

/**
 * How a podcast episode is played: streamed from its URL, or downloaded into the audio cache and
 * then played from there. The DEFAULT_PLAY_MODE preference values are exactly these names.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
