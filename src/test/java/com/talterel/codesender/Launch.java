/*
 * Runs the app as a launcher would and writes the first screen to a PNG. It finds the launcher
 * activity from the package's launch intent, builds it through its lifecycle with Robolectric,
 * gives background work time to finish, then draws the window's decor view into a bitmap. The file
 * path is printed at the end.
 */
package com.talterel.codesender;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): opens the app as a launcher does and saves a picture of its screen.
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talterel.codesender");
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks for launch is used; asSubclass throws if it is not an Activity.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();
        // Real threads get one second for background work started at launch, then idle runs the
        // results they posted to the main looper.
        Thread.sleep(1000);
        shadowOf(activity.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // Width and height come from the laid-out decor view; createBitmap throws if either is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory, made absolute so the printed path can be opened
        // directly.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
    }
}
