/*
 * Finds the launcher activities through the package manager. For each one it builds the activity
 * through setup(), lets ServiceHost deliver the service intents that were started, and idles the
 * main looper for two more seconds. It then draws the window's decor view into an ARGB_8888 bitmap
 * and writes it as a PNG named after the activity class. A single ServiceHost serves all screens.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: opens each launcher screen of the manifest, lets it load
 * its playlist, and saves a screenshot of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void startEachLauncherScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> screens = context.getPackageManager().queryIntentActivities(launcher, 0);
        // An empty list would let the loop below pass without checking anything.
        assertFalse(screens.isEmpty());
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).setup().get();
            host.run();
            // Advancing two seconds of looper time also runs delayed posts, which a plain idle()
            // would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            View view = activity.getWindow().getDecorView();
            // Needs a laid-out view: a width or height of 0 makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(folder, screen.activityInfo.name + ".png"))) {
                // The quality of 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
