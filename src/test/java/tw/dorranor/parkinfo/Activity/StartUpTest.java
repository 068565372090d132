/*
 * Checks the launcher activity. Shared preferences are seeded with non-default values, and StartUp
 * is built from the real launcher intent. The test then checks which values it resets or sets
 * during setup. It also checks that StartUp starts ParkInfo and finishes only once about a second
 * of main-looper time has passed.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void launcherShowsSplashResetsFlagsAndOpensParkInfoAfterOneSecond() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesModule<String> preferences = new SharedPreferencesModule<>(context);
        preferences.putBoolean("isLinkDownload", true);
        preferences.putString("pageStatus", "news");
        preferences.putBoolean("isGuidedTourShow", true);
        preferences.putString("Version", "2.6.22");

        // The intent is resolved from the manifest's launcher entry, so the test also fails if
        // StartUp is not the launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartUp startUp = Robolectric.buildActivity(StartUp.class, launch).setup().get();

        // These three already hold right after setup. The resets therefore happen during the
        // lifecycle calls, not in the delayed step.
        assertFalse(preferences.getBooleanFalse("isLinkDownload"));
        assertEquals("parking_info", preferences.getStringZero("pageStatus"));
        assertTrue(preferences.getBooleanFalse("isGuidedTourShowInApp"));
        // 900 ms and then 200 ms bracket the delay: nothing has started at 900 ms, and ParkInfo
        // has started by 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(startUp).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ParkInfo.class.getName(), shadowOf(startUp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startUp.isFinishing());
    }
}
