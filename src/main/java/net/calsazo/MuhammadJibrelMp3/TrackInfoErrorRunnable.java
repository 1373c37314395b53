package net.calsazo.MuhammadJibrelMp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio316957 outer;

   TrackInfoErrorRunnable(Audio316957 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
