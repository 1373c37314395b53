/*
 * The launcher activity is looked up through the package manager instead of being named. setup()
 * takes it through creation, resume and becoming visible, so its decor view has been laid out and
 * has a size before anything is read from it. print then walks that view tree depth-first, parents
 * before children.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's start, not a test: boots the app as Android does (the MAIN/LAUNCHER activity of the
 * manifest), prints the texts it shows and writes a PNG of its window. Excluded from the default run;
 * start it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // resolveActivity gives null when this package declares no MAIN/LAUNCHER activity, and the
    // next line would then fail with a NullPointerException.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    // Naming the component makes the activity's getIntent() carry it, as an intent from a launcher
    // does.
    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
        .setup().get();
    View root = activity.getWindow().getDecorView();
    print(root);
    // createBitmap throws on a zero width or height, which is why this runs only after setup() has
    // laid the window out.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/launcher.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Wrote " + png.getAbsolutePath());
  }

  private static void print(View view) {
    // Texts that are hidden (their own or an ancestor's visibility) or empty are skipped, but
    // hidden groups are still descended into.
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
