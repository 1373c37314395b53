package net.calsazo.MuhammadJibrelMp3;

/**
 * Closes dialog 3, then fills the track fields and opens dialog 2. A null info blanks artist,
 * album and year. The comment is always cleared.
 */
final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.initTrackDetail();
        outer.trackTitle = item.title;
        if(info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        outer.initTabs();
        outer.trackInfoShown = true;
        outer.setupTrackEditView();
        outer.showDialog(2);
    }
}
