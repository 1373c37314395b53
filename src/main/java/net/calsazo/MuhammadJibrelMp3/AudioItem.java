/*
 * Describes one track and how to reach it, and moves between components as a Parcelable. TrackType
 * decides which checks say yes: isRemote covers both remote files and live streams, but
 * isCacheable covers only remote files. isSameAs and areSame compare by file and title rather than
 * by instance, and the empty() placeholder matches only itself as the same instance.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in bundles and intents as a Parcelable, so it must not also
 * be Serializable: putExtra(String, AudioItem) would then be ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, parsed from the strings of the R.array.*_track_types arrays.
     */
    public enum TrackType {
        ASSET,      // bundled APK asset under Playlist.folder
        FILE,       // local file path
        REMOTE,     // remote audio file URL
        STREAM,     // live stream URL
        PODCAST;    // RSS feed URL, expanded into its episodes by Playlist.PlaylistBuilder

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "file", "remote", "stream" or "podcast", in any case. Any other string makes
         * valueOf throw IllegalArgumentException.
         */
        public static TrackType parse(String name) {
            // Locale.US keeps the upper-casing independent of the device language; e.g. " Remote "
            // becomes REMOTE everywhere.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Tags read from a track. Every field may be null.
     */
    public static class AudioMetadata {
        public String title;
        public String album;
        public String artist;
        public String date;
        public String comment;
    }

    /** URL for remote items and streams, local path for files, path under Playlist.folder for assets. */
    public String file;
    public String title;
    public String description;
    public String album;
    public String artist;
    /** Date text as the feed gives it (RFC 822 for RSS); may be null. */
    public String publishDate;
    /** In seconds; 0 or less means unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String file, String title, String description, TrackType type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The placeholder for "no item": it has no file, so no real item is the same as it.
     */
    public static AudioItem empty() {
        // A null file makes isSameAs false against anything, this item included.
        return new AudioItem(null, null, null, TrackType.REMOTE);
    }

    public boolean isRemote() {
        // A STREAM counts as remote too, though isCacheable refuses it.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream never ends.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * The same track: same file and title. False for null and for the empty() placeholder.
     */
    public boolean isSameAs(AudioItem other) {
        // Example: two items with file "a.mp3" and null titles are the same; with titles "x" and
        // "y" they are not.
        return other != null && file != null && file.equals(other.file)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Both arguments may be null; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and a single instance; two separate empty() items are not the
        // same, since their file is null.
        return a == b || (a != null && a.isSameAs(b));
    }

    ////////////// PARCELABLE /////////////////

    protected AudioItem(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; changing one side
        // alone misaligns every later field.
        file = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        publishDate = in.readString();
        duration = in.readInt();
        // The type travels as its enum name and comes back through valueOf.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(publishDate);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild items from a Parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
