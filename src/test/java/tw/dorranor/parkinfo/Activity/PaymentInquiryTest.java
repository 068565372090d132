/*
 * Robolectric tests of PaymentInquiry, which reuse ParkingGuideTest's helpers to open the page
 * from the ParkInfo drawer and read its two RecyclerViews: a top grid of icon links and a bottom
 * list. They check the links stored in preferences, where each kind of tap leads, the cached list
 * shown after a failed request, how classificationData orders and titles entries, and how
 * PaymentInquiryAdapter rebinds a reused row.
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
import android.view.View;
import android.widget.LinearLayout;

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
import tw.dorranor.parkinfo.PaymentInquiryAdapter;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentInquiryTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Two grid rows of three (5 ItemType 2 links) and three list rows (3 ItemType 1). */
    static boolean shown(PaymentInquiry page) {
        return laidOut(page, R.id.rv_bottom_empty_view).getChildCount() == 3 && laidOut(page, R.id.rv_top_empty_view).getChildCount() == 2;
    }

    private static String tap(PaymentInquiry page, int list, int i, int part) {
        row(page, list, i).findViewById(part).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // Returns the action and URI for a link intent, or the target class name for an in-app
        // intent that has no data.
        return intent.getData() != null ? intent.getAction() + " " + intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void drawerOpensPaymentLinksWithIconsAndTapsOpenUrlAppDialogOrNotifications() throws Exception {
        PaymentInquiry page = openFromDrawer(R.id.ll_payment_inquiry, PaymentInquiry.class);
        assertTrue(StandInServer.waitFor(() -> shown(page)));
        // The English list is stored under PaymentInquiryData_en; each of the first eight entries
        // has an image filled in.
        JSONArray links = new SharedPreferencesModule<String>(page).getJSONArray("PaymentInquiryData_en");
        for (int i = 0; i < 8; i++) {
            assertFalse(links.getJSONObject(i).getString("image").isEmpty());
        }
        int top = R.id.rv_top_empty_view, bottom = R.id.rv_bottom_empty_view;
        assertEquals("Parking fee notices", text(row(page, bottom, 2), R.id.tv_content_left));

        // Grid images and bottom rows with a URL open that URL through ACTION_VIEW, while the
        // notices row starts NotificationService.
        assertEquals("android.intent.action.VIEW https://pay.example.org/stores", tap(page, top, 0, R.id.iv_image_left));
        assertEquals("android.intent.action.VIEW https://bank.example.com/", tap(page, top, 1, R.id.iv_image_center));
        assertEquals("android.intent.action.VIEW https://pay.example.org/overdue", tap(page, bottom, 1, R.id.ll_layout_left));
        assertEquals(NotificationService.class.getName(), tap(page, bottom, 2, R.id.ll_layout_left));
        // The centre image of the first grid row asks in a dialog before opening the app, so no
        // intent is taken here.
        row(page, top, 0).findViewById(R.id.iv_image_center).performClick();
        assertEquals("Open Mobile wallet?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_content));
    }

    @Test
    public void failedRequestShowsCachedListAndCarCountTitlesTheNotificationEntry() throws Exception {
        PaymentInquiry first = openFromDrawer(R.id.ll_payment_inquiry, PaymentInquiry.class);
        assertTrue(StandInServer.waitFor(() -> shown(first)));
        // Only create() runs, so no setup completes; a failed reply passed to ApiConnectFinish
        // must still show the list that the first page cached.
        PaymentInquiry page = Robolectric.buildActivity(PaymentInquiry.class).create().get();
        ApiResponseData failed = new ApiResponseData();
        failed.Response_Status = "java.net.ConnectException: Connection refused";
        page.ApiConnectFinish(1, failed);
        assertTrue(shown(page));

        // The four inputs use car count 2. Three entries remain: the first is the notices entry
        // titled with the count in brackets, and their DataTypes come out as 2, 1, 3.
        JSONArray sorted = page.classificationData(new JSONArray()
                .put(new JSONObject().put("ItemType", "1").put("URL", "").put("AppURLScheme", ""))
                .put(new JSONObject().put("ItemType", "1").put("URL", "").put("AppURLScheme", "org.example"))
                .put(new JSONObject().put("ItemType", "2").put("URL", "u"))
                .put(new JSONObject().put("ItemType", "3").put("URL", "u")), 2);
        assertEquals(3, sorted.length());
        assertEquals("Parking fee notices(2)", sorted.getJSONObject(0).getString("ItemName"));
        assertEquals("2 1 3", sorted.getJSONObject(0).getInt("DataType") + " " + sorted.getJSONObject(1).getInt("DataType") + " " + sorted.getJSONObject(2).getInt("DataType"));
    }

    @Test
    public void aOneLinkRowReusedForATwoLinkRowShowsBothHalves() throws Exception {
        PaymentInquiry page = Robolectric.buildActivity(PaymentInquiry.class).create().get();
        // Position 0 holds one link and position 1 holds two; both are DataType 1.
        PaymentInquiryAdapter adapter = new PaymentInquiryAdapter(new JSONArray()
                .put(new JSONObject().put("DataType", 1).put("ItemType", "1"))
                .put(new JSONObject().put("DataType", 1).put("ItemType", "2")), 100, page, 0);
        // A single holder bound to position 0 and then to position 1 mimics a recycled row; the
        // right half must be visible again and the left half's weight must be back to 5.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new LinearLayout(page), 1);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.ll_layout_right).getVisibility());
        assertEquals(5, ((LinearLayout.LayoutParams) row.itemView.findViewById(R.id.ll_layout_left).getLayoutParams()).weight, 0);
    }
}
