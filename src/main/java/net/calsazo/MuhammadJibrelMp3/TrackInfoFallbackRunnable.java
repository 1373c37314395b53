package net.calsazo.MuhammadJibrelMp3;

/**
 * Shows the track info dialog with only title and description and every tag field blank, the same values
 * TrackInfoResultHandler sets for null tags.
 */
final class TrackInfoFallbackRunnable implements Runnable {
   final Audio316957 outer;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audio316957 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio316957.DIALOG_GETTING_TRACK_INFO);
      this.outer.infoTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(Audio316957.DIALOG_TRACK_INFO);
   }
}
