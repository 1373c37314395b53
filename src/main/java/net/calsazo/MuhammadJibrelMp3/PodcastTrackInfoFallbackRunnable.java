/*
 * Ends a pending track info request without any tag or statistics data. Outer's pending task and
 * item are cleared, title and description come from item, and every other track field is blanked
 * before dialog 2 opens.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Fallback with no track info: only title and description come from the item.
 */
final class PodcastTrackInfoFallbackRunnable
    implements Runnable
{

    final Podcast28646 outer;
    final AudioItem item;

    PodcastTrackInfoFallbackRunnable(Podcast28646 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every item's info starts at scroll position 0, so a previous item's scroll position is
        // not carried over.
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
