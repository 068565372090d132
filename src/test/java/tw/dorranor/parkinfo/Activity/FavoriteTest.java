/*
 * Robolectric tests of the favourites list. openFavorites, which the map tests also use, builds
 * the main map page and waits for MainModule.pid. It then posts each lot straight to
 * GetFavoriteEdit and opens the list from the drawer. Last, it waits until both
 * TempData.favoriteList and the RecyclerView hold the lots plus one heading for each type letter.
 * The first test covers the headings, the coloured free count, swipe-to-delete, reset of recycled
 * rows and the opening of FavoriteMap. The second test fills favoriteList directly to check
 * setFavoriteDivider's order and the grey-lot text.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_SwipeMenu;
import tw.dorranor.parkinfo.StandInServer;
import tw.dorranor.parkinfo.TempData;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before this class's tests.
        StandInServer.start();
    }

    /** Opens the map page, saves the lots (P car parks, M scooter parks, R streets) as this device's favourites and opens the list from the drawer. */
    static Favorite openFavorites(String... lots) throws Exception {
        ParkInfo parkInfo = Robolectric.buildActivity(ParkInfo.class).setup().get();
        // pid is filled once the page's registration reply arrives, and each favourite post below
        // sends it.
        assertTrue(StandInServer.waitFor(() -> !MainModule.pid.isEmpty()));
        // Posts Mode=1 with InfoType 3 for R lots, 6 for M and 1 otherwise; R001 sends
        // ...&ParkId=R001&InfoType=3.
        for (String lot : lots) {
            HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + "/GetFavoriteEdit").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("PId=" + MainModule.pid + "&Mode=1&ParkId=" + lot + "&InfoType=" + (lot.startsWith("R") ? 3 : lot.startsWith("M") ? 6 : 1)).getBytes());
            }
            // Reading the status also sends the request; any status other than 200 fails the
            // setup.
            assertEquals(200, c.getResponseCode());
        }
        parkInfo.findViewById(R.id.ll_favorite).performClick();
        Favorite favorite = Robolectric.buildActivity(Favorite.class, shadowOf(parkInfo).getNextStartedActivity()).setup().get();
        RecyclerView_SwipeMenu list = favorite.findViewById(R.id.recyclerView);
        // One heading for each distinct first letter, so P001, P006, M001 and R001 give 4 + 3 = 7
        // rows.
        int rows = lots.length + (int) Arrays.stream(lots).map(lot -> lot.charAt(0)).distinct().count();
        // Both the data and the laid-out children must reach the count, so the rows exist before
        // the tests index them.
        assertTrue(StandInServer.waitFor(() -> TempData.favoriteList.size() == rows && list.getChildCount() == rows));
        return favorite;
    }

    static GoogleMap mapOf(MainModule page) throws InterruptedException {
        // The one-slot array lets the lambda store the map, since a local captured by a lambda
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The wait result is not asserted, so null comes back if the callback never ran.
        StandInServer.waitFor(() -> map[0] != null);
        return map[0];
    }

    /** A finger down at (x, y), moved by dx, and up. */
    static void touch(View view, float x, float y, float dx) {
        // All three events use time 0 and meta state 0, and only x changes between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String toast() {
        return text(ShadowToast.getLatestToast().getView());
    }

    @Test
    public void drawerOpensListWithHeadersSwipeDeletesAndTapOpensFavoriteMap() throws Exception {
        Favorite favorite = openFavorites("P001", "P006", "M001", "R001");
        RecyclerView_SwipeMenu list = favorite.findViewById(R.id.recyclerView);
        // Runs the layout and binding queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Rows: 0 car heading, 1 P001, 2 P006, 3 scooter heading, 4 M001, 5 street heading, 6
        // R001.
        assertEquals(favorite.getString(R.string.favorite_street_parking), text(list.getChildAt(5).findViewById(R.id.tv_type)));
        Spanned count = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_favorite)).getText();
        assertEquals("Free 120/450", count.toString());
        // Only the remaining count, 120, is coloured inside the text.
        ForegroundColorSpan colour = count.getSpans(0, count.length(), ForegroundColorSpan.class)[0];
        assertEquals("120", count.subSequence(count.getSpanStart(colour), count.getSpanEnd(colour)).toString());

        // a swipe to the left opens the delete menu
        View row = list.getChildAt(6);
        // Drags left from 10 px inside the right edge by 0.09 of the screen height; a 1920 px
        // screen gives about 173 px.
        touch(row, row.getWidth() - 10, 10, -favorite.screenHeight_int * 0.09f);
        // The open row's top shows R.color.colorEDEDED as its background.
        assertEquals(favorite.getResources().getColor(R.color.colorEDEDED), ((ColorDrawable) row.findViewById(R.id.ll_favorite_top).getBackground()).getColor());
        row.findViewById(R.id.tv_delete).performClick();
        // Deleting R001 removes both its row and the street heading that no longer has a lot, so 7
        // rows become 5.
        assertTrue(StandInServer.waitFor(() -> TempData.favoriteList.size() == 5));
        assertEquals(favorite.getString(R.string.toast_delete_success), toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // the reloaded rows, bound into recycled ones: headings show only their type, lots are closed and swipe open
        for (int i = 0; i < list.getChildCount(); i++) {
            boolean heading = TempData.favoriteList.get(i).getInfoType().equals("-1");
            assertEquals(heading, list.getChildAt(i).findViewById(R.id.tv_type).isShown());
            assertEquals(!heading, list.getChildAt(i).findViewById(R.id.tv_park_name).isShown());
            // Each row is closed with scroll 0, including the one left open before the reload,
            // because RecyclerView_SwipeMenu closes rows as they are recycled.
            assertEquals(0, list.getChildAt(i).getScrollX());
        }
        row = list.getChildAt(1);
        touch(row, row.getWidth() - 10, 10, -favorite.screenHeight_int * 0.09f);
        // A reused row still swipes open.
        assertTrue(row.getScrollX() > 0);

        // a car park of an industry shows that industry's marker
        list.getChildAt(2).performClick();
        // Child 2 is P006.
        Intent map = shadowOf(favorite).getNextStartedActivity();
        assertEquals(FavoriteMap.class.getName(), map.getComponent().getClassName());
        // The Data extra is the model serialised as JSON with Gson.
        assertEquals("P006", favorite.gson.fromJson(map.getStringExtra("Data"), ParkingInfoModel.class).getParkId());
        GoogleMap industry = mapOf(Robolectric.buildActivity(FavoriteMap.class, map).setup().get());
        assertTrue(StandInServer.waitFor(() -> !industry.getMarkers().isEmpty()));
        assertEquals(new LatLng(25.053, 121.521), industry.getMarkers().get(0).getPosition());
        // an industry without a marker of its own gets a count marker
        map.putExtra("Data", map.getStringExtra("Data").replace("\"IndustryID\":\"1\"", "\"IndustryID\":\"4\""));
        GoogleMap other = mapOf(Robolectric.buildActivity(FavoriteMap.class, map).setup().get());
        assertTrue(StandInServer.waitFor(() -> !other.getMarkers().isEmpty()));

        // deleting the other three leaves the empty-list text
        for (int left : new int[]{4, 2, 0}) {
            list.getChildAt(1).findViewById(R.id.tv_delete).performClick();
            assertTrue(StandInServer.waitFor(() -> TempData.favoriteList.size() == left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // With no rows left, the empty-list text shows.
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void dividerGoesBeforeEachTypeAndGrayLotsSaySo() throws Exception {
        // a device not registered yet: the server refuses its list, which leaves this one alone
        MainModule.pid = "";
        Favorite favorite = Robolectric.buildActivity(Favorite.class).setup().get();
        // Each entry gives InfoType and FullRateLevelColor; "6 red" becomes
        // {InfoType:6,FullRateLevelColor:red,RemainderNum:5,TotalNum:10}.
        for (String lot : "1 green,1 gray,6 red,3 yellow,12 blue,99 blue".split(",")) {
            TempData.favoriteList.add(favorite.gson.fromJson("{InfoType:" + lot.replace(" ", ",FullRateLevelColor:") + ",RemainderNum:5,TotalNum:10}", ParkingInfoModel.class));
        }
        // Adds a heading model (InfoType -1, with ParkName as its text) before each type's lots.
        // The expected string shows car, scooter, street and bus headings, and an empty heading
        // before type 99.
        favorite.setFavoriteDivider();
        StringBuilder got = new StringBuilder();
        for (ParkingInfoModel model : TempData.favoriteList) {
            got.append(model.getInfoType().equals("-1") ? model.getParkName() : model.getInfoType()).append(',');
        }
        assertEquals(favorite.getString(R.string.favorite_car_parking) + ",1,1," + favorite.getString(R.string.favorite_moto_parking) + ",6,"
                + favorite.getString(R.string.favorite_street_parking) + ",3," + favorite.getString(R.string.favorite_bus_parking) + ",12,,99,", got.toString());

        RecyclerView_SwipeMenu list = favorite.findViewById(R.id.recyclerView);
        // favoriteList was changed outside the adapter, so the adapter is told by hand.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child 1 is the green lot, so its free count shows.
        assertEquals("Free 5/10", text(list.getChildAt(1).findViewById(R.id.tv_item_favorite)));
        // Child 2 is the grey lot, so it shows the no-this-type text instead of a count.
        assertEquals(favorite.getString(R.string.favorite_no_this_type), text(list.getChildAt(2).findViewById(R.id.tv_item_favorite)));
    }
}
