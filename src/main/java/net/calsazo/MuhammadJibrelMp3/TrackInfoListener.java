package net.calsazo.MuhammadJibrelMp3;

/**
 * Receives remote track info for one item and passes the metadata on together with the item it was
 * requested for.
 */
final class TrackInfoListener implements RemoteTrackInfoTask.Listener {
   final Audioplayer_1586640267_e03f6f1c14 outer;
   final AudioItem item;

   TrackInfoListener(Audioplayer_1586640267_e03f6f1c14 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only the messages for codes -3 and -1 are kept by the activity.
      if(code == -3 || code == -1) {
         this.outer.trackInfoMessage = message;
      }

   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      Audioplayer_1586640267_e03f6f1c14.access$3300(this.outer, this.item, metadata);
   }
}
