/*
 * Checks usage reporting end to end: the app is walked from StartUp through every page by way of
 * the bottom drawer, and the log file StandInServer writes is searched for one UseRate line per
 * page, then for an exit line once the last page stops. The file may already hold lines from
 * earlier runs, so the test notes its size first and logSince reads only what comes after. Each
 * step builds the next page from the intent the current one started, then tears the current one
 * down, so only one page is running at a time.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

/**
 * Usage logs as the stand-in server writes them (PARKINFO_LOG): one class, one JVM, so the count
 * of started activities begins at zero.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * The PARKINFO_LOG environment variable chooses the file; otherwise a path relative to the
     * working directory is used.
     */
    static final Path LOG = Paths.get(System.getenv().getOrDefault("PARKINFO_LOG", "target/usage.log"));

    static String logSince(long start) {
        try {
            // A missing file reads as empty, so polling simply continues until the server creates
            // it.
            byte[] all = Files.exists(LOG) ? Files.readAllBytes(LOG) : new byte[0];
            // The offset is clamped to the file length, so a file that has shrunk gives an empty
            // string instead of throwing; a start of 500 on a 300-byte file becomes
            // copyOfRange(300, 300).
            return new String(Arrays.copyOfRange(all, (int) Math.min(start, all.length), all.length), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void everyPageLogsItsItemAndTheLastStoppedPageLogsExitApp() throws Exception {
        StandInServer.start();
        // The offset is taken after the server starts and before any page runs, so every line this
        // test causes lies past it.
        long start = Files.exists(LOG) ? Files.size(LOG) : 0;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends MainModule> page = Robolectric.buildActivity(StartUp.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // From the map, each page's bottom-drawer item leads to the next page, which marks it.
        for (int item : new int[]{0, R.id.ll_parking_guide, R.id.ll_payment_inquiry, R.id.ll_news, R.id.ll_favorite, R.id.ll_url, R.id.ll_setting}) {
            if (item != 0) {
                page.get().findViewById(item).performClick();
            }
            Intent next = shadowOf(page.get()).getNextStartedActivity();
            // asSubclass throws if a started page is not a MainModule, which stops the walk right
            // there.
            Class<? extends MainModule> pageClass = Class.forName(next.getComponent().getClassName()).asSubclass(MainModule.class);
            ActivityController<? extends MainModule> nextPage = Robolectric.buildActivity(pageClass, next).setup();
            assertTrue(pageClass.getSimpleName(), item == 0 || nextPage.get().findViewById(item).isSelected());
            // The previous page is destroyed only after the next one is set up, so the app never
            // has zero running pages during the walk.
            page.pause().stop().destroy();
            page = nextPage;
        }
        page.get().ll_feedback.performClick();
        String device = MainModule.getDeviceUUID();
        for (String item : new String[]{"N_/EnterApp", "N_ParkingInfo", "N_CMS", "N_ParkingBill", "N_News", "N_Favorites",
                "N_RelatedLinks", "N_About", "N_Feedback"}) {
            // Each expected line is matched with its leading " UseRate <device> " and its trailing
            // newline, so one item name cannot match inside a longer one.
            assertTrue(item, StandInServer.waitFor(() -> logSince(start).contains(" UseRate " + device + " " + item + "\n")));
        }
        // While a page is still running, no exit line may appear.
        assertFalse(logSince(start).contains("N_/ExitApp"));

        // Stopping the last page, without destroying it, is enough to produce the exit line.
        page.pause().stop();
        assertTrue(StandInServer.waitFor(() -> logSince(start).contains(" UseRate " + device + " N_/ExitApp\n")));
    }
}
