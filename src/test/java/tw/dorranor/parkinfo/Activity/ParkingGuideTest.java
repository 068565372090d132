/*
 * Robolectric tests of the ParkingGuide nearest-lots page and of GmsLocationUtil's start and stop
 * lifecycle, plus static helpers that the other drawer-page tests import. openFromDrawer builds
 * ParkInfo, waits for it to register, clicks a drawer item and builds the page from the recorded
 * intent. laidOut and row measure a RecyclerView so its rows exist, and fix pushes a GPS location
 * through the shadow LocationManager for the page's location client to receive. Distances, steps
 * and icons are then read from the first list row.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tw.dorranor.parkinfo.GmsLocationUtil;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ParkingGuideTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** ParkInfo, once registered, taps a bottom-drawer item; gives the page started. */
    static <T extends Activity> T openFromDrawer(int item, Class<T> page) throws Exception {
        // Granted here because the tests that call this have no setUp of their own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParkInfo parkInfo = Robolectric.buildActivity(ParkInfo.class).setup().get();
        // MainModule.pid turns non-empty once ParkInfo has registered; only then is the drawer
        // item clicked.
        assertTrue(StandInServer.waitFor(() -> !MainModule.pid.isEmpty()));
        parkInfo.findViewById(item).performClick();
        Intent next = shadowOf(parkInfo).getNextStartedActivity();
        // Fails at once if the drawer item started some other page.
        assertEquals(page.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(page, next).setup().get();
    }

    /** The list, laid out at 1080 x 4000 so it binds its rows. */
    static RecyclerView laidOut(Activity page, int id) {
        RecyclerView list = page.findViewById(id);
        // EXACTLY specs force 1080 x 4000 px, so every row on these pages gets bound; a row that
        // starts below 4000 px would have no child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static View row(Activity page, int list, int i) {
        // Lays the list out again on each call; i is a child index, which equals the adapter
        // position while the list is scrolled to the top.
        return laidOut(page, list).getChildAt(i);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Robolectric's shadow reports the resource id the drawable was created from, so icons can
        // be compared with R ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // simulateLocation delivers this fix to the listeners registered with the LocationManager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static String name(ParkingGuide guide, int i) {
        return text(row(guide, R.id.rv_park_list, i), R.id.tv_parking_name);
    }

    @Test
    public void drawerOpensGuideWithThreeNearestFreeLotsAndTheirStepsAndTapNavigates() throws Exception {
        ParkingGuide guide = openFromDrawer(R.id.ll_parking_guide, ParkingGuide.class);
        // A fix near the main station; the wait needs three rows and a hidden progress bar.
        fix(25.0470, 121.5170);
        assertTrue(StandInServer.waitFor(() -> laidOut(guide, R.id.rv_park_list).getChildCount() == 3
                && guide.findViewById(R.id.pb_progress).getVisibility() == View.GONE));
        assertEquals("Zhongshan Station Parking", name(guide, 1));
        assertEquals("Ximending Public Parking Garage", name(guide, 2));
        View first = row(guide, R.id.rv_park_list, 0);
        assertEquals("Main Station Front Underground Parking", text(first, R.id.tv_parking_name));
        // The lot sits at 25.0466, 121.5163: about 44 m south and 70 m west of the fix, which
        // gives the 83.5 m shown with one decimal.
        assertEquals("83.5 m", text(first, R.id.tv_parking_distance));
        assertEquals("Free: 35 / Total: 600", text(first, R.id.tv_parking_info));
        // The red tab icon matches the lot's red count colour.
        assertEquals(R.drawable.parkingguide_tab_park_red, icon(first, R.id.iv_park_status));
        // The first step of the route to the lot, shown with the default direction icon.
        assertEquals("Head west", text(first, R.id.tv_guide_info));
        assertEquals(R.mipmap.parkingguide_info_default, icon(first, R.id.iv_guide_direction));

        // Navigation: the store page without the maps app, its navigation with it
        first.performClick();
        Intent store = shadowOf(guide).getNextStartedActivity();
        // Without the maps app installed, the tap opens its store page.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.google.android.apps.maps", store.getAction() + " " + store.getDataString());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(guide.getPackageManager()).installPackage(maps);
        first.performClick();
        Intent navigation = shadowOf(guide).getNextStartedActivity();
        // Once a package with the maps name is installed, the same tap starts google.navigation to
        // the lot's coordinates.
        assertEquals(Intent.ACTION_VIEW + " google.navigation:q=25.0466,121.5163", navigation.getAction() + " " + navigation.getDataString());
    }

    @Test
    public void smallMovesRefreshDistancesAndAdvanceStepsLargeMovesFetchAgain() throws Exception {
        ParkingGuide guide = openFromDrawer(R.id.ll_parking_guide, ParkingGuide.class);
        fix(25.0470, 121.5170);
        assertTrue(StandInServer.waitFor(() -> laidOut(guide, R.id.rv_park_list).getChildCount() == 3));
        // 66 m west, 5 m from the end of the first step: same lots, new distance, next step
        fix(25.0470, 121.51635);
        assertTrue(StandInServer.waitFor(() -> text(row(guide, R.id.rv_park_list, 0), R.id.tv_guide_info).equals("Turn left")));
        View first = row(guide, R.id.rv_park_list, 0);
        assertEquals("Main Station Front Underground Parking", text(first, R.id.tv_parking_name));
        assertEquals("44.8 m", text(first, R.id.tv_parking_distance));
        assertEquals(R.mipmap.parkingguide_info_left, icon(first, R.id.iv_guide_direction));
        // over 100 m: fetched again around the new point
        fix(25.0430, 121.5070);
        assertTrue(StandInServer.waitFor(() -> name(guide, 0).equals("Ximending Public Parking Garage")));
        // no lot with free spaces within 2 km
        fix(25.1500, 121.7000);
        // With no lot nearby, the empty text replaces the list and the list is hidden.
        assertTrue(StandInServer.waitFor(() -> guide.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE));
        assertEquals("No free spaces nearby", text(guide, R.id.tv_empty));
        assertEquals(View.GONE, guide.findViewById(R.id.rv_park_list).getVisibility());
    }

    @Test
    public void updatesStartAgainAfterAReconnectAndNotAfterAStopBeforeConnecting() throws Exception {
        ParkingGuide guide = openFromDrawer(R.id.ll_parking_guide, ParkingGuide.class);
        // again collects fixes sent to the restarted client; stopped must receive none.
        List<Location> again = new ArrayList<>(), stopped = new ArrayList<>();
        LocationListener stoppedListener = stopped::add;
        // a client started and stopped before it connects: no updates once it does
        GmsLocationUtil early = new GmsLocationUtil(guide, false);
        early.startUpdateLocation(stoppedListener);
        early.stopUpdateLocation(stoppedListener);
        early.connect();
        // the page's client, disconnected while its updates run, connects and starts again
        guide.mGmsLocationUtil.disConnect();
        fix(25.0470, 121.5170);
        shadowOf(Looper.getMainLooper()).idle();
        // After reconnecting and starting again, exactly one later fix reaches again, and stopped
        // stays empty.
        guide.mGmsLocationUtil.connect();
        guide.mGmsLocationUtil.startUpdateLocation(again::add);
        fix(25.0471, 121.5171);
        assertTrue(StandInServer.waitFor(() -> again.size() == 1));
        assertTrue(stopped.isEmpty());
    }
}
