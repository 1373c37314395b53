package net.calsazo.MuhammadJibrelMp3;

final class TrackInfoResultHandler implements TrackTagsCallback {
   final Audio316957 outer;
   final AudioItem item;

   TrackInfoResultHandler(Audio316957 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTagsRead(TrackTags tags) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.outer.removeDialog(3);
      this.outer.infoTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      // With no tags, artist, album and year are blank. The stream statistics are always blank.
      if(tags != null) {
         this.outer.trackInfoArtist = tags.artist;
         this.outer.trackInfoAlbum = tags.album;
         this.outer.trackInfoYear = tags.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      // Set before showDialog(2) is called.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
