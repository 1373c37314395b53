/*
 * The error path of a track info request: unlike the other runnables, it leaves outer's pending
 * task, pending item and track fields as they were.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class PodcastTrackInfoErrorRunnable
    implements Runnable
{

    final Podcast28646 outer;

    PodcastTrackInfoErrorRunnable(Podcast28646 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
