/*
 * Opens the app on a 360 by 640 dp xhdpi screen with native graphics, so drawing produces real
 * pixels. It prints the toolbar and both text views, then lays out and draws the window into a
 * bitmap written as PNG.
 */
package com.pelronix.dailytext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host: launches DailyText as the launcher does, with
 * the site stand-in (stubs/) up, waits for the day's text, prints what the screen shows and saves a
 * picture of the window to target/dailytext.png. Not a test: run it with mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

  @Test
  public void start() throws Exception {
    DailyText activity = AppDriver.launch().get();
    System.out.println(AppDriver.title(activity) + "\n" + AppDriver.subtitle(activity) + "\n\n"
        + AppDriver.text(activity, R.id.DtTheme) + "\n\n" + AppDriver.text(activity, R.id.DtBody));

    // The decor view is measured and laid out at exactly the screen's pixel size before drawing;
    // at xhdpi, 360 by 640 dp gives 720 by 1280 pixels.
    View window = activity.getWindow().getDecorView();
    DisplayMetrics screen = activity.getResources().getDisplayMetrics();
    window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, screen.widthPixels, screen.heightPixels);
    // ARGB_8888 keeps full colour and alpha for the PNG.
    Bitmap picture = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    // The target directory must already exist relative to the working directory, or the stream
    // throws.
    try (FileOutputStream out = new FileOutputStream("target/dailytext.png")) {
      // PNG is lossless, so the quality value of 100 has no effect.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("\nScreen: target/dailytext.png");
  }
}
