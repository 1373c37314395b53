/*
 * Connects a RemoteTrackInfoTask to outer. A failure message is stored in outer.lastBadHtml, and
 * the statistics (or TrackMetadata.empty() after a failure) go to outer.showTrackInfo together
 * with the item.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * Metadata listener bound to one item; the metadata is applied to the item it was created for.
 */
final class PodcastTrackInfoListener
    implements RemoteTrackInfoTask.Listener
{

    final Podcast28646 outer;
    final AudioItem item;

    PodcastTrackInfoListener(Podcast28646 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // only these two codes keep their message
        if(code == RemoteTrackInfoTask.CODE_NOT_STATISTICS || code == RemoteTrackInfoTask.CODE_UNREADABLE)
            outer.lastBadHtml = message;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        // The task calls onMessage before onTrackInfo, so lastBadHtml is already set when
        // showTrackInfo runs.
        outer.showTrackInfo(item, metadata);
    }
}
