package net.calsazo.MuhammadJibrelMp3;

/**
 * Shows dialog 2 with only title and description and every tag field blank, the same values
 * TrackInfoResultHandler sets for null tags.
 */
final class TrackInfoFallbackRunnable implements Runnable {
   final Audioplayer_1586640267_e03f6f1c14 outer;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audioplayer_1586640267_e03f6f1c14 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1586640267_e03f6f1c14.access$5400(this.outer);
      Audioplayer_1586640267_e03f6f1c14.access$5600(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoComment = "";
      this.outer.trackInfoDescription = this.item.description;
      Audioplayer_1586640267_e03f6f1c14.access$5100(this.outer);
      this.outer.trackInfoShown = true;
      this.outer.showDialog(2);
   }
}
