package net.calsazo.MuhammadJibrelMp3;

final class TrackInfoResultHandler implements TrackTagsCallback {
   final Audioplayer_1586640267_e03f6f1c14 outer;
   final AudioItem item;

   TrackInfoResultHandler(Audioplayer_1586640267_e03f6f1c14 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTagsRead(TrackTags tags) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.outer.removeDialog(3);
      Audioplayer_1586640267_e03f6f1c14.access$5400(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // With no tags, artist, album and year are blank. The comment is always blank.
      if(tags != null) {
         this.outer.trackInfoArtist = tags.artist;
         this.outer.trackInfoAlbum = tags.album;
         this.outer.trackInfoYear = tags.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoComment = "";
      this.outer.trackInfoDescription = this.item.description;
      Audioplayer_1586640267_e03f6f1c14.access$5100(this.outer);
      // Set before showDialog(2) is called.
      this.outer.trackInfoShown = true;
      Audioplayer_1586640267_e03f6f1c14.access$5600(this.outer);
      this.outer.showDialog(2);
   }
}
