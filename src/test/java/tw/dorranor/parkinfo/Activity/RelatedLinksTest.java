package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.laidOut;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        assertTrue(StandInServer.waitFor(() -> laidOut(page, R.id.rv_empty_view).getChildCount() == 5));
        RecyclerView list = laidOut(page, R.id.rv_empty_view);
        assertEquals("Parking management site", text(list.getChildAt(0), R.id.tv_content_left));
        assertEquals("Citizen mailbox", text(list.getChildAt(4), R.id.tv_content_left));
        SharedPreferencesModule<String> preferences = new SharedPreferencesModule<>(page);
        assertTrue(preferences.getBooleanFalse("isLinkDownload"));
        JSONArray cht = preferences.getJSONArray("LinkData_cht"), en = preferences.getJSONArray("LinkData_en");
        assertEquals("停車管理資訊網", cht.getJSONObject(0).getString("ItemName"));
        for (int i = 0; i < 5; i++) {
            assertFalse(cht.getJSONObject(i).getString("image").isEmpty());
            assertFalse(en.getJSONObject(i).getString("image").isEmpty());
        }

        list.getChildAt(0).performClick();
        Intent site = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://parking.example.org/", site.getDataString());
        list.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open Bus arrival times?", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());

        // later in the same launch the page shows the cached list without asking the server
        RelatedLinks again = Robolectric.buildActivity(RelatedLinks.class).setup().get();
        assertEquals(5, laidOut(again, R.id.rv_empty_view).getChildCount());
        assertEquals("Bus arrival times", text(laidOut(again, R.id.rv_empty_view).getChildAt(1), R.id.tv_content_left));
    }
}
