package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ParkingGuideTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** ParkInfo, registered with the server, then its bottom-drawer item; returns the page it starts. */
    static <T extends Activity> T openFromDrawer(int item, Class<T> page) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParkInfo parkInfo = Robolectric.buildActivity(ParkInfo.class).setup().get();
        assertTrue(StandInServer.waitFor(() -> !MainModule.pid.isEmpty()));
        parkInfo.findViewById(item).performClick();
        Intent next = shadowOf(parkInfo).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(page, next).setup().get();
    }

    private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static RecyclerView rows(Activity page) {
        return laidOut(page, R.id.rv_park_list);
    }

    /** The list, measured and laid out at 1080 x 4000 so it binds its rows. */
    static RecyclerView laidOut(Activity page, int id) {
        RecyclerView list = page.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void drawerOpensGuideListingThreeNearestFreeLotsWithStepsAndTapNavigates() throws Exception {
        ParkingGuide guide = openFromDrawer(R.id.ll_parking_guide, ParkingGuide.class);
        fix(25.0470, 121.5170);
        assertTrue(StandInServer.waitFor(() -> guide.findViewById(R.id.pb_progress).getVisibility() == View.GONE
                && rows(guide).getChildCount() == 3));
        RecyclerView list = rows(guide);
        assertEquals("Main Station Front Underground Parking", text(list.getChildAt(0), R.id.tv_parking_name));
        assertEquals("Zhongshan Station Parking", text(list.getChildAt(1), R.id.tv_parking_name));
        assertEquals("Ximending Public Parking Garage", text(list.getChildAt(2), R.id.tv_parking_name));
        View first = list.getChildAt(0);
        assertEquals("83 m", text(first, R.id.tv_parking_distance));
        assertEquals("Free: 35 / Total: 600", text(first, R.id.tv_parking_info));
        assertEquals(R.drawable.parkingguide_tab_park_red, icon(first, R.id.iv_park_status));
        assertEquals("Head west", text(first, R.id.tv_guide_info));
        assertEquals("70 m", text(first, R.id.tv_guide_distance));
        assertEquals(R.mipmap.parkingguide_info_default, icon(first, R.id.iv_guide_direction));

        first.performClick();
        Intent store = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.android.apps.maps", store.getDataString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(guide.getPackageManager()).installPackage(maps);
        first.performClick();
        Intent navigation = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:q=25.0466,121.5163", navigation.getDataString());
    }

    @Test
    public void smallMovesRefreshDistancesAndAdvanceStepsLargeMovesFetchAgain() throws Exception {
        ParkingGuide guide = openFromDrawer(R.id.ll_parking_guide, ParkingGuide.class);
        fix(25.0470, 121.5170);
        assertTrue(StandInServer.waitFor(() -> rows(guide).getChildCount() == 3));
        // 66 m west, 5 m from the end of the first step: same lots, new distance, next step
        fix(25.0470, 121.51635);
        assertTrue(StandInServer.waitFor(() -> text(rows(guide).getChildAt(0), R.id.tv_guide_info).equals("Turn left")));
        View first = rows(guide).getChildAt(0);
        assertEquals("Main Station Front Underground Parking", text(first, R.id.tv_parking_name));
        assertEquals("44 m", text(first, R.id.tv_parking_distance));
        assertEquals("5 m", text(first, R.id.tv_guide_distance));
        assertEquals(R.mipmap.parkingguide_info_left, icon(first, R.id.iv_guide_direction));
        assertEquals(View.GONE, guide.findViewById(R.id.pb_progress).getVisibility());
        // over 100 m: fetched again around the new point
        fix(25.0430, 121.5070);
        assertTrue(StandInServer.waitFor(() -> text(rows(guide).getChildAt(0), R.id.tv_parking_name).equals("Ximending Public Parking Garage")));
        // no lot with free spaces within 2 km
        fix(25.1500, 121.7000);
        assertTrue(StandInServer.waitFor(() -> guide.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE));
        assertEquals("No free spaces nearby", ((TextView) guide.findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(View.GONE, guide.findViewById(R.id.rv_park_list).getVisibility());
    }
}
