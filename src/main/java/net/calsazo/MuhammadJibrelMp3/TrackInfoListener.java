/*
 * Receives RemoteTrackInfoTask results for one item. Metadata is handed with that item to the
 * activity's showTrackInfo, and messages with the two codes checked below are stored in the
 * activity's lastBadHtml.
 */
package net.calsazo.MuhammadJibrelMp3;

final class TrackInfoListener implements RemoteTrackInfoTask.Listener {
   final Audio316957 outer;
   final AudioItem item;

   TrackInfoListener(Audio316957 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only the messages for these two codes are kept by the activity.
      if(code == RemoteTrackInfoTask.CODE_NOT_STATISTICS || code == RemoteTrackInfoTask.CODE_UNREADABLE) {
         this.outer.lastBadHtml = message;
      }

   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }
}
