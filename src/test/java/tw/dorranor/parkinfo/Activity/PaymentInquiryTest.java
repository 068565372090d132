package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.laidOut;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentInquiryTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    private static boolean shown(PaymentInquiry page) {
        return ((RecyclerView) page.findViewById(R.id.rv_bottom_empty_view)).getAdapter() != null
                && laidOut(page, R.id.rv_bottom_empty_view).getChildCount() == 3 && laidOut(page, R.id.rv_top_empty_view).getChildCount() == 2;
    }

    private static String opened(PaymentInquiry page) {
        Intent intent = shadowOf(page).getNextStartedActivity();
        return intent.getAction() + " " + (intent.getData() != null ? intent.getDataString() : intent.getComponent().getClassName());
    }

    @Test
    public void drawerOpensPaymentLinksWithIconsAndTapsOpenUrlAppDialogOrNotifications() throws Exception {
        PaymentInquiry page = openFromDrawer(R.id.ll_payment_inquiry, PaymentInquiry.class);
        assertTrue(StandInServer.waitFor(() -> shown(page)));
        RecyclerView top = laidOut(page, R.id.rv_top_empty_view), bottom = laidOut(page, R.id.rv_bottom_empty_view);
        View grid = top.getChildAt(0);
        JSONArray cached = new SharedPreferencesModule<String>(page).getJSONArray("PaymentInquiryData_en");
        assertEquals(8, cached.length());
        for (int i = 0; i < cached.length(); i++) {
            assertFalse(cached.getJSONObject(i).getString("image").isEmpty());
        }
        assertNotNull(((ImageView) grid.findViewById(R.id.iv_image_center)).getDrawable());
        assertEquals("Street parking fee inquiry", text(bottom.getChildAt(0), R.id.tv_content_left));
        assertEquals("Overdue fee inquiry", text(bottom.getChildAt(1), R.id.tv_content_left));
        assertEquals("Parking fee notices", text(bottom.getChildAt(2), R.id.tv_content_left));

        grid.findViewById(R.id.iv_image_left).performClick();
        assertEquals("android.intent.action.VIEW https://pay.example.org/stores", opened(page));
        grid.findViewById(R.id.iv_image_center).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open Mobile wallet?", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        dialog.findViewById(R.id.tv_update).performClick();
        assertEquals("android.intent.action.VIEW https://wallet.example.com/", opened(page));
        top.getChildAt(1).findViewById(R.id.iv_image_center).performClick();
        assertEquals("android.intent.action.VIEW https://bank.example.com/", opened(page));
        bottom.getChildAt(1).findViewById(R.id.ll_layout_left).performClick();
        assertEquals("android.intent.action.VIEW https://pay.example.org/overdue", opened(page));
        bottom.getChildAt(2).findViewById(R.id.ll_layout_left).performClick();
        assertTrue(opened(page).endsWith(NotificationService.class.getName()));
    }

    @Test
    public void failedRequestShowsCachedListAndCarCountTitlesTheNotificationEntry() throws Exception {
        PaymentInquiry first = openFromDrawer(R.id.ll_payment_inquiry, PaymentInquiry.class);
        assertTrue(StandInServer.waitFor(() -> shown(first)));

        PaymentInquiry page = Robolectric.buildActivity(PaymentInquiry.class).create().get();
        ApiResponseData failed = new ApiResponseData();
        failed.Response_Status = "java.net.ConnectException: Connection refused";
        page.ApiConnectFinish(1, failed);
        assertTrue(shown(page));
        assertEquals("Parking fee notices", text(laidOut(page, R.id.rv_bottom_empty_view).getChildAt(2), R.id.tv_content_left));

        JSONArray links = new JSONArray()
                .put(new JSONObject().put("ItemType", "1").put("URL", "").put("AppURLScheme", ""))
                .put(new JSONObject().put("ItemType", "1").put("URL", "").put("AppURLScheme", "org.example"))
                .put(new JSONObject().put("ItemType", "2").put("URL", "u"))
                .put(new JSONObject().put("ItemType", "3").put("URL", "u"));
        JSONArray sorted = page.classificationData(links, 2);
        assertEquals(3, sorted.length());
        assertEquals("Parking fee notices(2)", sorted.getJSONObject(0).getString("ItemName"));
        assertEquals(2, sorted.getJSONObject(0).getInt("DataType"));
        assertEquals(1, sorted.getJSONObject(1).getInt("DataType"));
        assertEquals(3, sorted.getJSONObject(2).getInt("DataType"));
    }
}
