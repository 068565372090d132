package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    private static String onOff(Setting page) {
        return ((TextView) page.findViewById(R.id.tv_onoff)).getText().toString();
    }

    @Test
    public void drawerOpensSettingsWithVersionAndPushSwitchReadFlippedAndSent() throws Exception {
        Setting page = openFromDrawer(R.id.ll_setting, Setting.class);
        Robolectric.setupService(FirebaseMessaging.class).onNewToken("token-j15");
        assertEquals("Version 2.6.22", ((TextView) page.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(StandInServer.waitFor(() -> onOff(page).equals("On")));
        page.findViewById(R.id.tv_onoff).performClick();
        assertEquals("Off", onOff(page));
        // the server keeps the switch for this device: a new page reads it back
        Setting again = Robolectric.buildActivity(Setting.class).setup().get();
        assertTrue(StandInServer.waitFor(() -> onOff(again).equals("Off") && ((TextView) again.findViewById(R.id.tv_onoff)).getCurrentTextColor() == again.getResources().getColor(R.color.colorA8A8A8)));
        again.findViewById(R.id.tv_onoff).performClick();
        Setting third = Robolectric.buildActivity(Setting.class).setup().get();
        assertTrue(StandInServer.waitFor(() -> onOff(third).equals("On")));
    }

    @Test
    public void feedbackInTheDrawerOpensItsPageAndClosesTheDrawer() throws Exception {
        Setting page = openFromDrawer(R.id.ll_setting, Setting.class);
        page.findViewById(R.id.ll_more_function).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_close).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        page.findViewById(R.id.ll_feedback).performClick();
        Intent feedback = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("https://hello.gov.taipei", feedback.getDataString());
        assertEquals(View.GONE, page.findViewById(R.id.ll_close).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_more_function).getVisibility());
    }
}
