/*
 * Takes the tags read for one item, moves them into outer's track fields and ends the pending
 * request by clearing pendingTask and pendingAudioItem. Title and description always come from
 * item, never from the tags, so a null info still leaves a usable title.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Closes dialog 3, then fills the track fields and opens dialog 2. A null info blanks artist,
 * album and year. The stream statistics are always cleared.
 */
final class PodcastTrackInfoResultHandler
    implements TrackTagsCallback
{

    final Podcast28646 outer;
    final AudioItem item;

    PodcastTrackInfoResultHandler(Podcast28646 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags info)
    {
        // Dialog 3 goes away first, so it is never open at the same time as dialog 2, which is
        // shown at the end.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
