/*
 * Tests of the lot detail page. openDetails(parkInfo, parkId) finds the map marker tagged with
 * that lot, taps its on-screen point through the map fragment's view, waits for the info window,
 * taps "more info", and builds ParkInfoDetail from the intent that starts. The one-argument form
 * first builds a map page with location access and waits for MainModule.pid. The tests cover a
 * normal lot's rows, the favourite star and the problem report; a shared-parking lot's vendor row
 * and booking link; and how parseParkingDetailData groups rows and formats remaining over total.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.FavoriteTest.text;
import static tw.dorranor.parkinfo.Activity.FavoriteTest.toast;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import tw.dorranor.parkinfo.Model.ParkInfoDetailModel;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;
import tw.dorranor.parkinfo.TempData;

@RunWith(RobolectricTestRunner.class)
public class ParkInfoDetailTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Taps the lot's marker on the parking map, then "more info", and opens the details it starts. */
    static ParkInfoDetail openDetails(ParkInfo parkInfo, String parkId) throws Exception {
        GoogleMap map = FavoriteTest.mapOf(parkInfo);
        // A one-element array lets the polling lambda keep the marker it finds, since a lambda can
        // only assign through an effectively final holder.
        Marker[] lot = new Marker[1];
        // Only markers whose tag is a ParkingInfoModel are checked, and the first one with the
        // given ParkId wins.
        assertTrue(StandInServer.waitFor(() -> (lot[0] = map.getMarkers().stream().filter(m -> m.getTag() instanceof ParkingInfoModel
                && ((ParkingInfoModel) m.getTag()).getParkId().equals(parkId)).findFirst().orElse(null)) != null));
        // The marker's position is projected to screen pixels so the simulated touch lands on it.
        Point at = map.getProjection().toScreenLocation(lot[0].getPosition());
        FavoriteTest.touch(parkInfo.getSupportFragmentManager().findFragmentById(R.id.map).getView(), at.x, at.y, 0);
        assertTrue(StandInServer.waitFor(() -> parkInfo.findViewById(R.id.ll_infowindow).getVisibility() == View.VISIBLE));
        parkInfo.findViewById(R.id.iv_infowindow_more_info_top).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        assertTrue(StandInServer.waitFor(() -> shadowOf(parkInfo).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(ParkInfoDetail.class, shadowOf(parkInfo).getNextStartedActivity()).setup().get();
    }

    static ParkInfoDetail openDetails(String parkId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParkInfo parkInfo = Robolectric.buildActivity(ParkInfo.class).setup().get();
        // The map page's first data must be in before markers are searched.
        assertTrue(StandInServer.waitFor(() -> !MainModule.pid.isEmpty()));
        return openDetails(parkInfo, parkId);
    }

    @Test
    public void detailsShowRowsStarAddsAndRemovesAndProblemReportIsChecked() throws Exception {
        // a Chinese-language device: problem reports are offered only then
        Locale.setDefault(Locale.TAIWAN);
        ParkInfoDetail detail = openDetails("P002");
        ViewGroup rows = detail.findViewById(R.id.recyclerView);
        // The first row is a header naming the field; the row after it carries that field's value.
        assertEquals(detail.getString(R.string.parkinfo_detail_TotalCar), text(rows.getChildAt(0).findViewById(R.id.tv_field)));
        // The value shows remaining spaces over total, here 35 of 600.
        assertEquals("Free 35/600", text(rows.getChildAt(1).findViewById(R.id.tv_value)));
        // The update time must have the shape yyyy-MM-dd HH:mm:ss, in digits only.
        assertTrue(text(detail.findViewById(R.id.tv_update_time)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        View star = detail.findViewById(R.id.iv_favorite);
        star.performClick();
        // After the first tap, the favourite list holds two entries, with P002 second.
        assertTrue(StandInServer.waitFor(() -> TempData.favoriteList.size() == 2));
        assertEquals(detail.getString(R.string.toast_add_success), toast());
        assertEquals("P002", TempData.favoriteList.get(1).getParkId());
        star.performClick();
        // After the second tap, the list is expected to be empty and the star unselected.
        assertTrue(StandInServer.waitFor(() -> TempData.favoriteList.isEmpty()));
        assertEquals(detail.getString(R.string.toast_delete_success), toast());
        assertFalse(star.isSelected());

        View report = detail.findViewById(R.id.iv_parkinfo_detail_problem_return), panel = detail.findViewById(R.id.ll_parkinfo_detail_problem_return);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Sending with nothing chosen gives the toast for no input at all.
        detail.findViewById(R.id.btn_problem_send).performClick();
        assertEquals(detail.getString(R.string.problem_return_all_not_input), toast());
        // Choosing Other but leaving its text empty gives the other-not-input toast.
        detail.findViewById(R.id.tv_other).performClick();
        detail.findViewById(R.id.btn_problem_send).performClick();
        assertEquals(detail.getString(R.string.problem_return_other_not_input), toast());
        detail.findViewById(R.id.tv_quantity_error).performClick();
        detail.findViewById(R.id.iv_quantity_error).performClick();
        // The label and its icon toggle the same choice, so the second tap clears quantity error
        // again.
        assertFalse(detail.findViewById(R.id.iv_quantity_error).isSelected());
        detail.findViewById(R.id.tv_parking_fee_error).performClick();
        ((EditText) detail.findViewById(R.id.et_other)).setText("Gate closed");
        // The count is taken before sending so that the wait below can tell a new toast from the
        // earlier ones.
        int toasts = ShadowToast.shownToastCount();
        detail.findViewById(R.id.btn_problem_send).performClick();
        assertTrue(StandInServer.waitFor(() -> panel.getVisibility() == View.GONE && ShadowToast.shownToastCount() > toasts));
        assertEquals(detail.getString(R.string.problem_return_success), toast());
        // After a successful send, the choices are reset, and Other is no longer selected.
        assertFalse(detail.findViewById(R.id.iv_other).isSelected());
    }

    @Test
    public void sharedParkingShowsVendorRowWithAPictureAndBooksAtTheVendor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParkInfo parkInfo = Robolectric.buildActivity(ParkInfo.class).setup().get();
        // the right drawer's shared-parking entry; near the map's start, a vendor with no picture
        // of its own gets the placeholder
        StandInServer.waitFor(() -> parkInfo.RightDrawerRecyclerView.getChildCount() > 3);
        // Child index 3, the fourth entry in the right drawer, is tapped before the S203 marker is
        // looked for.
        parkInfo.RightDrawerRecyclerView.getChildAt(3).performClick();
        ParkInfoDetail detail = openDetails(parkInfo, "S203");

        // For a shared-parking lot, the street-view button reads as a booking button.
        assertEquals(detail.getString(R.string.parking_booking), text(detail.findViewById(R.id.tv_street_view)));
        ViewGroup rows = detail.findViewById(R.id.recyclerView);
        assertEquals(detail.getString(R.string.parkinfo_detail_VendorName), text(rows.getChildAt(0).findViewById(R.id.tv_field)));
        assertEquals("ParkFun", text(rows.getChildAt(1).findViewById(R.id.tv_vendor_name)));
        assertTrue(((ImageView) rows.getChildAt(1).findViewById(R.id.iv_vendor_pic)).getDrawable() != null);
        // The space-count row fills the lot's count, "5", into parkinfo_park_quantity.
        assertEquals(String.format(detail.getString(R.string.parkinfo_park_quantity), "5"), text(rows.getChildAt(3).findViewById(R.id.tv_value)));

        // The booking button first opens a confirmation dialog; its tv_update action opens the
        // vendor's booking URL for this lot.
        detail.findViewById(R.id.ll_streetview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.change_page_dialog_content_shared_parking_space), text(dialog.findViewById(R.id.tv_dialog_content)));
        dialog.findViewById(R.id.tv_update).performClick();
        assertEquals("https://parkfun.example.com/book?lot=S203", shadowOf(detail).getNextStartedActivity().getDataString());
        // started without extras, the page shows the record it last had
        ParkInfoDetail again = Robolectric.buildActivity(ParkInfoDetail.class).setup().get();
        assertEquals(detail.getString(R.string.parking_booking), text(again.findViewById(R.id.tv_street_view)));
    }

    @Test
    public void detailRowsAreGroupedAndOrderedWithRemainingOverTotal() throws Exception {
        // Favorite serves only as a MainModule instance on which to call parseParkingDetailData.
        MainModule page = Robolectric.buildActivity(Favorite.class).setup().get();
        StringBuilder got = new StringBuilder();
        // The JSON is written with unquoted keys and values, which org.json accepts; -11 and -9
        // are parsed as numbers.
        for (ParkInfoDetailModel row : page.parseParkingDetailData(new JSONObject("{ParkName:x,DataType:1,Remark:r,Fee:f,TotalBike:5,Tel:t,"
                + "TotalHeavyMotor:7,RemainderHeavyMotor:-11,TotalMotor:9,RemainderMotor:3,TotalCar:50,RemainderCar:-9,Address:-9,HeightLimit:2m}"))) {
            // Rows with DataType "1" are headers and are printed by field name; every other row is
            // printed as "=" and its value.
            got.append(row.getDataType().equals("1") ? row.getField() : "=" + row.getValue()).append(' ');
        }
        // A negative remainder shows as "--", so TotalCar 50 with RemainderCar -9 gives "Free
        // --/50", while RemainderMotor 3 gives "Free 3/9"; TotalBike, with no remainder, uses
        // parking_detail_total. Vehicle rows come out as car, heavy motor, motor, bike, then
        // HeightLimit, Tel, Remark and Fee, whatever the JSON order, and ParkName, DataType and
        // Address produce no rows.
        assertEquals("TotalCar =Free --/50 TotalHeavyMotor =Free --/7 TotalMotor =Free 3/9 TotalBike =" + String.format(page.getString(R.string.parking_detail_total), "5")
                + " HeightLimit =2m Tel =t Remark =r Fee =f ", got.toString());
    }
}
