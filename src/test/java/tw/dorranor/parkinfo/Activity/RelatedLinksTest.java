/*
 * Robolectric test of RelatedLinks opened from the ParkInfo drawer. It waits for five link rows,
 * then checks that both language lists are stored in preferences with icons, that a URL row opens
 * its address, and that an app row asks in a dialog first. It also checks that a second page built
 * later in the same run shows the stored list.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.laidOut;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.row;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RelatedLinksTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void drawerOpensLinksWithIconsCachedForTheLaunchAndTapsOpenUrlOrAppDialog() throws Exception {
        RelatedLinks page = openFromDrawer(R.id.ll_url, RelatedLinks.class);
        // Five rows mean the links reply has been bound.
        assertTrue(StandInServer.waitFor(() -> laidOut(page, R.id.rv_empty_view).getChildCount() == 5));
        assertEquals("Parking management site", text(row(page, R.id.rv_empty_view, 0), R.id.tv_content_left));
        SharedPreferencesModule<String> preferences = new SharedPreferencesModule<>(page);
        // Both language lists are stored, under LinkData_cht and LinkData_en; every one of the
        // five entries in each has an image.
        JSONArray cht = preferences.getJSONArray("LinkData_cht"), en = preferences.getJSONArray("LinkData_en");
        assertEquals("停車管理資訊網", cht.getJSONObject(0).getString("ItemName"));
        for (int i = 0; i < 5; i++) {
            assertFalse(cht.getJSONObject(i).getString("image").isEmpty() || en.getJSONObject(i).getString("image").isEmpty());
        }
        row(page, R.id.rv_empty_view, 0).performClick();
        Intent site = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://parking.example.org/", site.getAction() + " " + site.getDataString());
        row(page, R.id.rv_empty_view, 1).performClick();
        // The second row opens an app, so a confirm dialog appears instead of an intent.
        assertEquals("Open Bus arrival times?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_content));

        // later in the same launch the page shows the cached list without asking the server
        RelatedLinks again = Robolectric.buildActivity(RelatedLinks.class).setup().get();
        assertEquals("Bus arrival times", text(row(again, R.id.rv_empty_view, 1), R.id.tv_content_left));
    }
}
