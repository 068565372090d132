/*
 * Drives the app through its start-up chain under Robolectric with native graphics. Each activity
 * is built from the intent the previous one started, and the main looper is advanced 1.1 s so
 * delayed starts can fire. The loop stops at the first activity that starts nothing. The looper is
 * then pumped with real sleeps so replies from the separate server process can land. Finally the
 * last window is drawn into a bitmap and written as a PNG.
 */
package tw.dorranor.parkinfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host would (README: mvn test -Dtest=Launcher ...): the launcher intent,
 * then each page the app starts, until it settles; the last screen is saved to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The user allows location when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The class comes from the intent's component, so each intent in the chain must name
            // its component. asSubclass fails at once if that class is not an Activity.
            Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(page, intent).setup().get();
            System.out.println("Started " + page.getSimpleName());
            // 1100 ms is past the one-second splash delay that StartUpTest checks, so StartUp's
            // start of ParkInfo is caught here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Lets the server's replies arrive and be drawn.
        for (int i = 0; i < 100; i++) {
            // Replies come over sockets from another process, and idle only runs what is already
            // queued, so real time must pass too: 100 rounds of 30 ms, about three seconds.
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // For PNG the quality of 100 is ignored, as the format is lossless; compress returns
            // false if writing fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Reached " + activity.getClass().getSimpleName() + "; screenshot saved to target/screenshot.png");
    }
}
