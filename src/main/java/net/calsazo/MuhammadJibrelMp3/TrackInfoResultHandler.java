/*
 * Handles the tags read for one audio item. It clears the activity's infoTask and pendingItem,
 * fills the track-info fields and opens the track-info dialog. Title and description always come
 * from the item; artist, album and year come from the tags when they are non-null.
 */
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
      this.outer.removeDialog(Audio316957.DIALOG_GETTING_TRACK_INFO);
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
      // Every result resets trackInfoScrollY to 0 before showDialog is called.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(Audio316957.DIALOG_TRACK_INFO);
   }
}
