package net.calsazo.MuhammadJibrelMp3;

/**
 * Metadata listener bound to one item; the metadata is applied to the item it was created for.
 */
final class AudioplayerActivity$16
    implements TrackMetadataReader.Listener
{

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // only codes -3 and -1 keep their message
        if(code == -3 || code == -1)
            outer.metadataError = message;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.initTrack(item, trackmetadata);
    }
}
