/*
 * Holds an ordered track list with a current index, plus the shuffle and repeat rules that move
 * it. moveToNext and moveToPrevious work in play positions and map them to list indexes through
 * trackAt and positionOf. SEQUENTIAL mode uses the identity mapping; SHUFFLE uses a shuffled order
 * made on demand. PlaylistBuilder collects entries with addTracks, then build() turns them into
 * tracks, fetching RSS feeds for podcast entries. PlaylistLoader writes a playlist to JSON and
 * reads it back, and both helpers fill new instances under the Playlist.class lock that checkState
 * takes.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. It is built by PlaylistBuilder (from the
 * R.array.*_track_* resources, fetching the podcast feeds they name) or read back by
 * PlaylistLoader, and is shared by the screens, the playlist managers and AudioService. It is
 * changed on the main thread only.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Stored, copied from the builder and persisted, but none of the navigation methods here read
     * it.
     */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL: the user asked for the next track. TRACK_ENDED: the current track played to its end.
     */
    public enum TrackAdvanceReason { MANUAL, TRACK_ENDED }

    /** "<Screen>/playlist_N"; two playlists with the same id are the same logical playlist. */
    public String id = "";
    /**
     * These details may be null. The builder copies whatever it was given or the feed supplied,
     * and the loader restores absent keys as null.
     */
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String type;
    /** Asset sub-folder of the ASSET tracks; null for the asset root. */
    public String folder;
    /** Class name of the screen that shows one track of the playlist; "" when there is none. */
    public String activityClassName = "";
    /** The screen part of the id, e.g. "Podcast28646"; a screen whose class name contains it may show this playlist. */
    public String activityTag = "";
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** A copy of the service's state, persisted by name() by the screens, so never null. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Public and replaceable. The play order is remade only when its length no longer matches this
     * list's size, so swapping in a list of the same size keeps the old shuffled order.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * setCurrentIndex may store any int. A value outside 0..size()-1 is treated as no current
     * track by getCurrentItem and the move methods.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; made by shuffle(). */
    private int[] playOrder;

    /**
     * Instances come only from PlaylistBuilder.build and PlaylistLoader.fromJson.
     */
    private Playlist() {
    }

    /**
     * Playlists are built on the managers' worker threads and handed over in plain static fields.
     * The builders fill them while holding this lock, so taking it here makes their fields visible
     * to the caller before it compares playlists.
     */
    public static void checkState() {
        synchronized (Playlist.class) {
        }
    }

    /**
     * True when one of the track types names a podcast feed, which has to be fetched and expanded
     * into its episodes by a playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // The loop stops at the shorter array, so a type without a matching file entry is never
        // checked. For example, three types and two files check only the first two types.
        for (int i = 0; i < trackTypes.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(trackTypes[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check and the play order is left unchanged. In SHUFFLE the new current
        // track keeps the position it had in the old order instead of moving to the front.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of a track, which is its file.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for a track whose file is null.
        return item != null ? item.file : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first match, so with duplicate tracks the later copies are never found.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfFile(String file) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null file matches nothing and gives -1, even when a track's file is also null.
            if (file != null && file.equals(tracks.get(i).file)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist (same id), whatever its tracks. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order. False for null.
     */
    public boolean isEqualTo(Playlist other) {
        // Identity is checked first, so a playlist equals itself without walking its tracks.
        return other == this || (isSameAs(other) && hasSameTracks(other));
    }

    public boolean hasSameTracks(Playlist other) {
        // Sizes are compared first, which makes the pairwise walk safe to index in both lists.
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // Order matters: the same tracks in a different order do not count as the same.
            if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE. The list itself keeps its
     * order; the current track stays current and comes first in the play order.
     */
    public void shuffle() {
        // Example: with four tracks and current index 2, the others are shuffled, say to [3, 0,
        // 1], then 2 goes in front to give [2, 3, 0, 1]. With no valid current index, all indexes
        // are shuffled and none is pinned.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        // Uses the default random source of Collections, so every call gives an independent order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // The order always holds each index from 0 to size()-1 exactly once, which lets positionOf
        // find any valid index.
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in play order. With no current track it moves to the first one.
     * After a track ended, ONE_TRACK repeats it; past the last track ALL_TRACKS wraps to the first
     * and any other mode stays put. A MANUAL move never repeats the same track.
     *
     * @return false when there is no next track and the current index was left unchanged
     */
    public boolean moveToNext(TrackAdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // In SHUFFLE this is the first entry of the play order, which is remade first if
            // missing or stale. In SEQUENTIAL it is track 0.
            currentIndex = trackAt(0);
            return true;
        }
        // The index stays as it is, and true tells the caller to play the same track again. A
        // MANUAL call skips this and moves on.
        if (reason == TrackAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example in SEQUENTIAL with three tracks and current index 2: position 3 is past the end.
        // ALL_TRACKS wraps to track 0. OFF, or ONE_TRACK on a MANUAL move, returns false with the
        // index still 2.
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. With no current track it moves to the first one.
     * Before the first track ALL_TRACKS wraps to the last and any other mode stays put.
     *
     * @return false when there is no previous track and the current index was left unchanged
     */
    public boolean moveToPrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        // Example in SEQUENTIAL with three tracks and current index 0: position -1 wraps to track
        // 2 under ALL_TRACKS. Any other mode returns false and the index stays 0.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = tracks.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int trackAt(int position) {
        // Turns a play position into a list index; both modes agree when the order is the
        // identity.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Linear search. It returns -1 only if the index is absent, which the full order from
        // shuffle() rules out for a valid index.
        int[] order = playOrder();
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * The shuffle mode is a plain field, so a play order is made here when SHUFFLE was set without
     * a call to shuffle().
     */
    private int[] playOrder() {
        // A size mismatch means the tracks were replaced or changed, so the old order could point
        // at wrong or missing indexes.
        if (playOrder == null || playOrder.length != tracks.size()) {
            shuffle();
        }
        return playOrder;
    }

    private static String tagOf(String id) {
        // Example: "Podcast28646/playlist_2" gives "Podcast28646". An id without a slash is
        // returned whole.
        int slash = id.indexOf('/');
        return slash >= 0 ? id.substring(0, slash) : id;
    }

    /**
     * Builds a playlist from track entries. The screens use it on the main thread for lists
     * without podcast feeds; the managers use it on their worker threads, where build() fetches
     * each podcast feed over HTTP and adds its episodes.
     */
    public static class PlaylistBuilder {

        /**
         * Namespace URI of the iTunes podcast tags that readFeed reads: duration inside items,
         * author and image on the channel.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String playlistId = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        /**
         * Becomes the built playlist's activityClassName.
         */
        public String detailActivity = "";
        // Details copied from the playlist being expanded; a feed fills the ones left empty.
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String type;
        /** Tracks the built playlist starts with, before the added entries. */
        public List<AudioItem> tracks;

        /** {file, title, description, track type} of each added entry. */
        private final List<String[]> entries = new ArrayList<String[]>();

        /** build() checks this between feeds and while reading one; cancel() comes from another thread. */
        private volatile boolean cancelled;
        /**
         * PENDING until build starts, then RUNNING, and finally DONE, FAILED or CANCELLED.
         * cancel() alone does not change it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Adds the entries of four parallel string-array resources.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The loop is bounded by files. titles, descriptions and trackTypes must each have at
            // least files.length entries, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], titles[i], descriptions[i], trackTypes[i]});
            }
            return this;
        }

        /**
         * Turns the entries into tracks; a podcast entry becomes the episodes of its feed.
         *
         * @return the playlist, or null when cancelled or when a feed could not be read
         */
        public Playlist build() {
            // If cancelled before starting, build returns null and the state stays PENDING.
            if (cancelled) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            if (tracks != null) {
                items.addAll(tracks);
            }
            try {
                // Cancellation is checked before each entry and, inside readFeed, before each XML
                // event.
                for (int i = 0; i < entries.size() && !cancelled; i++) {
                    String[] entry = entries.get(i);
                    AudioItem.TrackType trackType = AudioItem.TrackType.parse(entry[3]);
                    if (trackType == AudioItem.TrackType.PODCAST) {
                        // Episodes go straight into items, so they sit where the feed entry was
                        // among the other entries.
                        readFeed(entry[0], items);
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], trackType));
                    }
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                // One failed feed or bad entry drops the whole playlist. The tracks collected so
                // far are discarded, and the caller gets null with state FAILED.
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // readFeed returns normally when it notices cancel(), so this check is what turns a
            // cut-off read into null.
            if (cancelled) {
                state = PlaylistLoader.LoaderState.CANCELLED;
                return null;
            }

            Playlist playlist = new Playlist();
            // Filling the fields under the class lock pairs with checkState. A thread that takes
            // the lock afterwards sees every field set here.
            synchronized (Playlist.class) {
                playlist.id = playlistId;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.type = type;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.activityClassName = detailActivity;
                // Derived from the id here instead of stored, as the loader also does.
                playlist.activityTag = tagOf(playlistId);
                playlist.tracks = items;
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /**
         * Only sets the flag. A running build notices it at its next check and sets CANCELLED
         * itself.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Once build has ended, with any result, both isPending and isRunning are false.
         */
        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a REMOTE track. The channel's
         * title, description, author and image fill the details that are still empty.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Each of connecting and reading has a 15-second limit, so a stalled server ends in an
            // IOException that makes build fail.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing lets getNamespace tell plain RSS tags, which have the empty
                // namespace, from iTunes tags with the same local name, such as image.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration or the bytes.
                parser.setInput(in, null);

                AudioItem item = null;
                boolean inImage = false;
                // Stopping on cancel leaves the method normally. Items already added stay in the
                // list, which build then drops.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    if (event == XmlPullParser.END_TAG) {
                        // An item is kept only if an enclosure gave it a url; items without audio
                        // are dropped.
                        if ("item".equals(parser.getName()) && item != null) {
                            if (item.file != null) {
                                items.add(item);
                            }
                            item = null;
                        } else if ("image".equals(parser.getName())) {
                            inImage = false;
                        }
                        continue;
                    }
                    // Text, comments and other event types carry nothing read here.
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String name = parser.getName();
                    boolean rss = "".equals(parser.getNamespace());
                    boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                    // Inside an item only its own fields are read, so an item's title or
                    // description never fills the playlist details.
                    if (item != null) {
                        if (rss && "title".equals(name)) {
                            item.title = parser.nextText();
                        } else if (rss && "description".equals(name)) {
                            item.description = parser.nextText();
                        } else if (rss && "pubDate".equals(name)) {
                            item.publishDate = parser.nextText();
                        } else if (rss && "enclosure".equals(name)) {
                            // Uses the url attribute, not the element text. A later enclosure in
                            // the same item replaces it.
                            item.file = parser.getAttributeValue(null, "url");
                        } else if (itunes && "duration".equals(name)) {
                            // parseDuration gives 0 when the text is not a colon-separated list of
                            // numbers.
                            item.duration = parseDuration(parser.nextText());
                        }
                    } else if (rss && "item".equals(name)) {
                        // Feed tracks are always REMOTE and have no file until their enclosure is
                        // seen.
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (rss && "image".equals(name)) {
                        inImage = true;
                    } else if (inImage) {
                        // While inside the channel image, other tags such as its title are skipped
                        // so they cannot fill the playlist title. The url fills artwork only if
                        // artwork is empty.
                        if (rss && "url".equals(name) && isEmpty(artwork)) {
                            artwork = parser.nextText();
                        }
                    } else if (rss && "title".equals(name) && isEmpty(title)) {
                        title = parser.nextText();
                    } else if (rss && "description".equals(name) && isEmpty(description)) {
                        description = parser.nextText();
                    } else if (itunes && "author".equals(name) && isEmpty(author)) {
                        author = parser.nextText();
                    } else if (itunes && "image".equals(name) && isEmpty(artwork)) {
                        // The iTunes image keeps its address in the href attribute. Whichever of
                        // this and the RSS image url comes first sets artwork.
                        artwork = parser.getAttributeValue(null, "href");
                    }
                }
                // Reached only when parsing finishes or is cancelled. On an exception the stream
                // is not closed here, but disconnect in finally always runs.
                in.close();
            } finally {
                connection.disconnect();
            }
        }

        private static boolean isEmpty(String text) {
            return text == null || text.length() == 0;
        }

        /**
         * "ss", "mm:ss" or "hh:mm:ss" to seconds; 0 (unknown) for anything else.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each colon-separated part multiplies the running total by 60 before adding
                // itself. "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723, and "45" gives 45. Blank
                // or non-numeric parts such as "" or "1:xx" make parseInt throw, giving 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and reads
     * it back. The managers set state to CANCELLED from the main thread while a load runs.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the main thread may set CANCELLED while load or save runs on another
         * thread. Both methods overwrite it only while it is still RUNNING.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the one-argument constructor for save, or replaced by a successful parse in load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * The file was read but held no usable playlist.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no saved file of that name
         */
        public void load(Context context, String name) throws IOException {
            // If cancelled before starting, nothing is read and the state stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // Stays FAILED unless the whole parse succeeds. An IOException, such as a missing
            // file, still runs the finally block. The state then ends FAILED while the exception
            // reaches the caller.
            LoaderState result = LoaderState.FAILED;
            try {
                // readText closes the file stream whether or not reading succeeds.
                JSONObject json = new JSONObject(readText(context.openFileInput(name)));
                synchronized (Playlist.class) {
                    // Assigned under the class lock so callers of checkState see the parsed
                    // fields.
                    playlist = fromJson(json);
                }
                // Read after the playlist is assigned. A file without a timestamp leaves the new
                // playlist in place while the state ends FAILED.
                timestamp = json.getLong("timestamp");
                result = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // The IllegalArgumentException comes from valueOf on an unknown mode or track type
                // name.
                e.printStackTrace();
            } finally {
                // A CANCELLED set by the main thread during the read is kept instead of being
                // replaced by the result.
                if (state == LoaderState.RUNNING) {
                    state = result;
                }
            }
        }

        /**
         * The playlist read by load().
         */
        public Playlist build(Context context) {
            // The context is not used. On a loader made without a playlist, this is null until a
            // load has succeeded.
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            LoaderState result = LoaderState.FAILED;
            try {
                JSONObject json = toJson(playlist);
                // The time is taken before writing, so it is updated even if the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // openFileOutput in MODE_PRIVATE replaces any file of the same name. UTF-8 matches
                // what readText decodes.
                Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                result = LoaderState.DONE;
            } catch (JSONException e) {
                // JSON errors reach the caller wrapped in an IOException, and the finally block
                // still leaves the state FAILED.
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = result;
                }
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Collects raw bytes and decodes once at the end. A multi-byte UTF-8 character
                // split across two 8 KiB reads is therefore still decoded correctly.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * JSONObject.put with a null value removes the key. Null details and track fields are left
         * out, and fromJson restores them as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("type", playlist.type);
            json.put("activityClassName", playlist.activityClassName);
            json.put("expandMode", playlist.expandMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The shuffled play order is not saved. After loading, SHUFFLE makes a new one on the
            // first move.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("file", item.file);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("publishDate", item.publishDate);
                track.put("duration", item.duration);
                // Enum names round-trip through valueOf in fromJson.
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * Absent keys are null details; a missing id, mode or track list is a JSONException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // Required: a missing id throws JSONException, which load reports as FAILED.
            playlist.id = json.getString("id");
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.type = json.optString("type", null);
            playlist.activityClassName = json.optString("activityClassName", "");
            // Derived from the id, not stored in the file.
            playlist.activityTag = tagOf(playlist.id);
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Not checked against the track count; an out-of-range value acts as no current track.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs a file and a type; a missing one fails the whole load.
                AudioItem item = new AudioItem(track.getString("file"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.publishDate = track.optString("publishDate", null);
                item.duration = track.optInt("duration", 0);
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }
}
