/*
 * Closes the track-info progress dialog on the outer activity and shows a long toast saying track
 * info could not be fetched.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio316957 outer;

   TrackInfoErrorRunnable(Audio316957 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio316957.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
