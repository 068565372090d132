/*
 * Robolectric tests of the settings page run against the server that StandInServer.start brings
 * up. One test opens the page from the drawer and checks the version text. It then waits for the
 * push switch to show the server's state, taps it, and reads the result back from a fresh page.
 * The other test checks that the feedback entry starts a view intent and hides the drawer's close
 * control. Server replies reach the page asynchronously, so the tests poll the main looper through
 * StandInServer.waitFor instead of asserting at once.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.dorranor.parkinfo.FirebaseMessaging;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Runs once before both tests, so a server is started, or found already answering, before any
     * page asks it for the push setting.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** A new settings page once the server's push setting for this device is shown as expected. */
    private static Setting reads(String onOff) throws Exception {
        // setup() runs create, start and resume, so the page has already sent its request here.
        // The assertion fails if the label does not match within waitFor's ten seconds.
        Setting page = Robolectric.buildActivity(Setting.class).setup().get();
        assertTrue(StandInServer.waitFor(() -> text(page, R.id.tv_onoff).equals(onOff)));
        return page;
    }

    @Test
    public void drawerOpensSettingsWithVersionAndPushSwitchReadFlippedAndSent() throws Exception {
        Setting page = openFromDrawer(R.id.ll_setting, Setting.class);
        Robolectric.setupService(FirebaseMessaging.class).onNewToken("token-j15");
        assertEquals("Version 2.6.22", text(page, R.id.tv_version));
        // The label reads On only after the server's reply has been handled on the main looper,
        // hence the polling.
        assertTrue(StandInServer.waitFor(() -> text(page, R.id.tv_onoff).equals("On")));
        // The tap flips the label to Off at once. reads then builds a new page whose label can
        // only come from the server, which shows the Off was sent. That page flips it back, so the
        // server ends at On.
        page.findViewById(R.id.tv_onoff).performClick();
        assertEquals("Off", text(page, R.id.tv_onoff));
        reads("Off").findViewById(R.id.tv_onoff).performClick();
        reads("On");
    }

    @Test
    public void feedbackInTheDrawerOpensItsPageAndClosesTheDrawer() throws Exception {
        Setting page = openFromDrawer(R.id.ll_setting, Setting.class);
        page.findViewById(R.id.ll_more_function).performClick();
        // Advances the main looper 600 ms so that delayed work posted by the first tap runs before
        // the feedback entry is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        page.findViewById(R.id.ll_feedback).performClick();
        Intent feedback = shadowOf(page).getNextStartedActivity();
        // Joining action and data into one string lets one assertion check both.
        assertEquals(Intent.ACTION_VIEW + " https://hello.gov.taipei", feedback.getAction() + " " + feedback.getDataString());
        assertEquals(View.GONE, page.findViewById(R.id.ll_close).getVisibility());
    }
}
