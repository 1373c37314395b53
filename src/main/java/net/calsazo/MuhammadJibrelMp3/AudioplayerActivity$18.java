package net.calsazo.MuhammadJibrelMp3;

/**
 * Fallback with no track info: only title and location come from the item. Unlike $17, the edit
 * view is set up before the fields are filled.
 */
final class AudioplayerActivity$18
    implements Runnable
{

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.initTrackDetail();
        outer.setupTrackEditView();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        outer.initTabs();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
