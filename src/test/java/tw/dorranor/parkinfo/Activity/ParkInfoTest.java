/*
 * Robolectric tests that drive the ParkInfo map page end to end against StandInServer. launch()
 * starts StartUp and follows the intent it records, builds ParkInfo from that intent, then waits
 * until the GoogleMap is ready and a lot marker is on it. The helpers act as a user would: tap()
 * turns a LatLng into a touch on the map view, chooseType() picks a row in the type drawer, and
 * text() reads a TextView. Results are read back from markers, polygons, the camera, view
 * visibility, started intents, dialogs, toasts and the SharedPreferencesModule the page writes to.
 * Some tests call launch() twice to check what a second launch keeps.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.Cluster;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.MaskView;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ParkInfoTest {
    /**
     * Reads the same stored preferences the page writes, so tests can check RightUserSetting and
     * the tour and score flags.
     */
    private SharedPreferencesModule<String> preferences;
    /**
     * Set again by every launch(); a second launch replaces the first page.
     */
    private ParkInfo parkInfo;
    /**
     * Filled by the getMapAsync callback, so it is null until launch()'s wait succeeds.
     */
    private GoogleMap map;

    /**
     * Started once for the whole class, before any test runs.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        // Granted before every test because Robolectric gives each test a fresh application;
        // without it the page would stop at a location permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences = new SharedPreferencesModule<>(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the app from its launcher, as the user does, and opens the page StartUp hands on to.
     */
    private void launch() throws Exception {
        StartUp startUp = Robolectric.buildActivity(StartUp.class).setup().get();
        // Advances the main looper by 1.1 s so StartUp's delayed hand-off has run; Robolectric
        // only records the started intent, so the next line fetches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(startUp).getNextStartedActivity();
        // Building ParkInfo from StartUp's intent passes on whatever extras StartUp put in it.
        parkInfo = (ParkInfo) Robolectric.buildActivity(ParkInfo.class, next).setup().get();
        ((SupportMapFragment) parkInfo.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // The map and the first lots both arrive asynchronously; a marker tagged with a
        // ParkingInfoModel means the first lots reply has been drawn.
        assertTrue(StandInServer.waitFor(() -> map != null && lotMarker(null) != null));
    }

    /**
     * Returns the first marker whose tag is a ParkingInfoModel of the given InfoType, or any such
     * marker when infoType is null; cluster markers and untagged ones are skipped, and null means
     * none matched.
     */
    private Marker lotMarker(String infoType) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof ParkingInfoModel && (infoType == null || ((ParkingInfoModel) marker.getTag()).getInfoType().equals(infoType))) {
                return marker;
            }
        }
        return null;
    }

    private void tap(LatLng latLng) {
        // Uses the current projection, so the touch lands where the marker or polygon is drawn
        // now; any camera move before the call changes the point.
        Point point = map.getProjection().toScreenLocation(latLng);
        View view = parkInfo.findViewById(R.id.map);
        // A down and an up at the same pixel mimic a finger tap; idling the looper afterwards runs
        // the listeners that the tap posts to the main thread.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the type drawer from the type bar and taps the type with this menu id. */
    private RecyclerView chooseType(int menuId) {
        // Opens the drawer. The list has no size in a test, and only rows that have been measured
        // and laid out have view holders.
        parkInfo.ll_car_select.performClick();
        RecyclerView list = parkInfo.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The adapter position serves as the menu id, with headings counted, so position 0 is the
        // Car heading; a position below the 4000 px layout would give a null holder and a
        // NullPointerException.
        list.findViewHolderForAdapterPosition(menuId).itemView.performClick();
        return list;
    }

    private String text(int id) {
        return ((TextView) parkInfo.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsLotsAndTheTappedOnesWindowLeadsToItsDetails() throws Exception {
        launch();
        // Taipei Main Station's front car park: 35 of 600 spaces free, a red count marker.
        Marker marker = lotMarker("1");
        ParkingInfoModel lot = (ParkingInfoModel) marker.getTag();
        assertEquals("Main Station Front Underground Parking", lot.getParkName());
        assertEquals("red", lot.getFullRateLevelColor());
        // Tapping the marker fills and shows the info window for that lot.
        tap(marker.getPosition());
        assertEquals(View.VISIBLE, parkInfo.findViewById(R.id.ll_infowindow).getVisibility());
        assertEquals("Main Station Front Underground Parking", text(R.id.tv_park_name));
        // The remaining count reads as 35 free of 600 in total.
        assertEquals("Free 35/600", text(R.id.tv_remaining));
        // The street view and navigation row appears asynchronously; once it is visible, the
        // static ParkInfo.entranceModels holds this lot's two entrances.
        assertTrue(StandInServer.waitFor(() -> parkInfo.ll_streetview_navigation.getVisibility() == View.VISIBLE));
        assertEquals(2, ParkInfo.entranceModels.size());
        // Waits until MainModule.pid is non-empty, so the page has registered before the favourite
        // is added.
        assertTrue(StandInServer.waitFor(() -> !MainModule.pid.equals("")));

        // The star adds the lot; the reloaded favourites keep it starred.
        parkInfo.ll_infowindow.findViewById(R.id.iv_favorite).performClick();
        // checkFavoriteStatus(parkId, "1") turns true once the reloaded favourites include this
        // lot under InfoType 1; the star is then shown as selected.
        assertTrue(StandInServer.waitFor(() -> parkInfo.checkFavoriteStatus(lot.getParkId(), "1")));
        assertTrue(parkInfo.ll_infowindow.findViewById(R.id.iv_favorite).isSelected());

        // More info starts ParkInfoDetail with the lot's detail JSON in the "Detail" extra (it
        // contains TotalCar) and its entrances in "EntranceData".
        parkInfo.findViewById(R.id.iv_infowindow_more_info_top).performClick();
        assertTrue(StandInServer.waitFor(() -> shadowOf(parkInfo).peekNextStartedActivity() != null));
        Intent detail = shadowOf(parkInfo).getNextStartedActivity();
        assertEquals(ParkInfoDetail.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("Detail").contains("TotalCar"));
        assertTrue(detail.getStringExtra("EntranceData").contains("Zhongxiao W. Rd. entrance"));
    }

    @Test
    public void typeDrawerSavesTheChoiceShowsItAndReloadsTheMap() throws Exception {
        launch();
        // Menu id 8: motorcycles, real time (InfoType 6).
        RecyclerView list = chooseType(8);
        // The choice is stored in RightUserSetting as the N_@FilterRealMoto flag, and the type bar
        // shows the motorcycle label. The reloaded map then has InfoType 6 markers and no InfoType
        // 1 markers.
        assertTrue(preferences.getStringOne("RightUserSetting").contains("N_@FilterRealMoto"));
        assertEquals(parkInfo.getString(R.string.parkinfo_timely_moto_img), parkInfo.tv_park_type.getText().toString());
        assertTrue(StandInServer.waitFor(() -> lotMarker("6") != null && lotMarker("1") == null));
        // The "Car" heading, bound into a row that held a type, chooses nothing.
        String chosen = preferences.getStringOne("RightUserSetting");
        // One view-type-0 row is bound to position 9 and then rebound to position 0, the heading.
        // Clicking it must leave RightUserSetting unchanged, so the rebind must drop the choice
        // the row held before.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, 9);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, 0);
        row.itemView.performClick();
        assertEquals(chosen, preferences.getStringOne("RightUserSetting"));

        // The choice stays for the next launch; more info opens the about dialog.
        launch();
        // The second launch reads RightUserSetting back, so the map loads motorcycle lots again.
        assertNotNull(lotMarker("6"));
        parkInfo.findViewById(R.id.iv_more_info).performClick();
        // The about dialog is recognised by its taxi station title view.
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotNull(about.findViewById(R.id.ll_taxi_station_title));
    }

    @Test
    public void searchMovesTheMapToADistrictOrTheMatchingLots() throws Exception {
        launch();
        // Camera target before any search; a blank query must leave it exactly where it was.
        LatLng start = map.getCameraPosition().target;
        parkInfo.et_search.setText(" ");
        parkInfo.et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(start, map.getCameraPosition().target);

        parkInfo.et_search.setText("大同區");
        parkInfo.et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the main looper is idled, with no wait on the server, and the camera lands on
        // latitude 25.0634 for this name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.0634, map.getCameraPosition().target.latitude, 1e-6);

        // A lot name needs a server reply; the camera then moves to the matching lot, near
        // latitude 25.053 within 0.001.
        parkInfo.et_search.setText("Zhongshan Station");
        parkInfo.et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(StandInServer.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 25.053) < 1e-3));

        // A query that matches nothing shows a toast whose view is a TextView with
        // parking_no_data; the null check and the text are tested in a single wait.
        parkInfo.et_search.setText("不存在的地方");
        parkInfo.et_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(StandInServer.waitFor(() -> ShadowToast.getLatestToast() != null
                && parkInfo.getString(R.string.parking_no_data).equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString())));
    }

    @Test
    public void marqueeRunsTheNewsAndANewerVersionIsAnnounced() throws Exception {
        launch();
        // The version reply puts 2.6.23 into tv_updatemessageview. The marquee text arrives in a
        // separate wait, and its row must then be visible.
        assertTrue(StandInServer.waitFor(() -> parkInfo.tv_updatemessageview.getVisibility() == View.VISIBLE));
        assertTrue(parkInfo.tv_updatemessageview.getText().toString().contains("2.6.23"));
        assertTrue(StandInServer.waitFor(() -> parkInfo.tv_marqueetextview.getText().length() > 0));
        assertEquals(View.VISIBLE, parkInfo.ll_marqueetextview.getVisibility());
    }

    @Test
    public void firstLaunchTourThenStepsThenTheScorePromptOnALaterLaunch() throws Exception {
        // Fresh preferences make this a first launch: the guided tour shows and no dialog is up
        // yet.
        launch();
        View tour = parkInfo.findViewById(R.id.rl_guided_tour);
        assertEquals(View.VISIBLE, tour.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        androidx.viewpager.widget.ViewPager pager = parkInfo.findViewById(R.id.vp_guided_tour);
        // The ViewPager needs a measured size before setCurrentItem can lay out its pages.
        pager.measure(0, 0);
        pager.layout(0, 0, 320, 400);
        pager.setCurrentItem(2);
        // back to the first page: the pages out of reach leave the pager, none twice
        pager.setCurrentItem(0);
        // With the default offscreen limit of one, page 2 and then page 0 leave pages 0 and 1. Two
        // children show that page 2 was removed and no page was added twice.
        assertEquals(2, pager.getChildCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // After returning to page 2, the last child is taken as that page, which holds the start
        // button.
        View page = pager.getChildAt(pager.getChildCount() - 1);
        page.findViewById(R.id.btn_start_use).performClick();
        assertEquals(View.GONE, tour.getVisibility());
        // Finishing the tour sets isGuidedTourShow, which later launches read.
        assertTrue(preferences.getBooleanFalse("isGuidedTourShow"));
        // Three steps, each closed by a tap.
        for (int step = 0; step < 3; step++) {
            // Each step is the last child added to rl_mainLayout, and a click on it closes that
            // step; after three clicks no MaskView is left on top.
            parkInfo.rl_mainLayout.getChildAt(parkInfo.rl_mainLayout.getChildCount() - 1).performClick();
        }
        assertFalse(parkInfo.rl_mainLayout.getChildAt(parkInfo.rl_mainLayout.getChildCount() - 1) instanceof MaskView);

        // Next launch: no tour, the score prompt once; its answer is kept.
        launch();
        // The stored isGuidedTourShow flag skips the tour, and the latest dialog is the score
        // prompt.
        assertEquals(View.GONE, parkInfo.findViewById(R.id.rl_guided_tour).getVisibility());
        Dialog score = ShadowDialog.getLatestDialog();
        assertEquals(parkInfo.getString(R.string.app_score_title), ((TextView) score.findViewById(R.id.tv_dialog_title)).getText().toString());
        // The tv_update button answers the prompt: it stores isEvaluationShow and dismisses the
        // dialog.
        score.findViewById(R.id.tv_update).performClick();
        assertTrue(preferences.getBooleanFalse("isEvaluationShow"));
        assertFalse(score.isShowing());
    }

    @Test
    public void levelsClustersAndPolygonTaps() throws Exception {
        launch();
        // The test's lots stay: no reload when the camera settles.
        map.setOnCameraIdleListener(null);
        // Levels 1..3 and their unknown-count codes pick red, yellow and green; others are blue.
        // Car parks a metre apart keep a marker each; disabled spaces (9) a metre apart are one cluster.
        String lots = "[{'ParkId':'A','InfoType':'1','FullRateLevel':2,'Lat':25.0478,'Lon':121.517,'RemainderNum':'9','TotalNum':'30'},"
                + "{'ParkId':'B','InfoType':'1','FullRateLevel':-11,'Lat':25.04781,'Lon':121.51701},"
                + "{'ParkId':'C','InfoType':'1','FullRateLevel':7,'Lat':25.06,'Lon':121.53},"
                + "{'ParkId':'D','InfoType':'9','Lat':25.05,'Lon':121.51},{'ParkId':'E','InfoType':'9','Lat':25.05001,'Lon':121.51001},"
                + "{'ParkId':'R','InfoType':'3','FullRateLevel':3,'Lat':25.05,'Lon':121.52,'WKT':'POLYGON((121.519 25.049, 121.521 25.049, 121.521 25.051, 121.519 25.051, 121.519 25.049))'}]";
        // Builds a reply shaped like the lots response and feeds it to ApiConnectFinish with
        // request code 1, so the page draws these six lots directly.
        ApiResponseData reply = new ApiResponseData();
        reply.Response_Status = "Success";
        reply.Response_O = new JSONObject("{'Status':'Success','Result':" + lots + "}");
        parkInfo.ApiConnectFinish(1, reply);
        // Joins ParkId and colour for each lot marker in map order; any other tagged marker must
        // be the single cluster.
        StringBuilder levels = new StringBuilder();
        Marker cluster = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof ParkingInfoModel) {
                levels.append(((ParkingInfoModel) marker.getTag()).getParkId()).append(((ParkingInfoModel) marker.getTag()).getFullRateLevelColor());
            } else if (marker.getTag() != null) {
                assertNull(cluster);
                cluster = marker;
            }
        }
        // A (level 2) gives yellow, B (-11) gives green and C (level 7) gives blue; A and B, a
        // metre apart, keep separate markers. R has WKT, so it is drawn as a polygon, and D and E
        // form the cluster.
        assertEquals("AyellowBgreenCblue", levels.toString());
        // The cluster's tag is a Cluster holding D and E, so its size is 2.
        assertEquals(2, ((Cluster<ParkInfo.MyItem>) cluster.getTag()).getSize());
        // Tapping the cluster sets MainModule.isCluster, hides more info and shows the
        // disabled-space label instead of a count; the one polygon on the map is R's outline.
        tap(cluster.getPosition());
        assertTrue(MainModule.isCluster);
        assertEquals(View.GONE, parkInfo.findViewById(R.id.iv_infowindow_more_info_top).getVisibility());
        assertEquals(parkInfo.getString(R.string.parkinfo_obstruction_parking_car), text(R.id.tv_remaining));
        assertEquals(1, map.getPolygons().size());

        // This point is the centre of R's WKT square (121.519–121.521 by 25.049–25.051). The tap
        // opens R's window and fills the polygon with the clicked green; a tap at 25.055, outside
        // the square, closes the window and restores plain green.
        tap(new LatLng(25.05, 121.52));
        assertFalse(MainModule.isCluster);
        assertEquals(View.VISIBLE, parkInfo.findViewById(R.id.ll_infowindow).getVisibility());
        assertEquals(parkInfo.getResources().getColor(R.color.polygon_green_click), map.getPolygons().get(0).getFillColor());
        tap(new LatLng(25.055, 121.52));
        assertEquals(View.GONE, parkInfo.findViewById(R.id.ll_infowindow).getVisibility());
        assertEquals(parkInfo.getResources().getColor(R.color.polygon_green), map.getPolygons().get(0).getFillColor());
    }

    @Test
    public void aTappedStreetStaysHighlightedWhenTheLotsAreDrawnAgainAndAnUnknownCountIsHighlighted() throws Exception {
        launch();
        // the drawer's roadside spaces (menu id 2, InfoType 3), around two streets
        chooseType(2);
        // Roadside spaces are drawn as polygons, so no lot marker left means the car park markers
        // have been cleared.
        assertTrue(StandInServer.waitFor(() -> lotMarker(null) == null));
        // Zoom 17 over the two streets; when the camera settles, lots for this area are requested.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0412, 121.5472), 17));
        LatLng street = new LatLng(25.041, 121.549025);
        // Waits until a polygon contains the street point; PolyUtil tests containment with
        // straight, non-geodesic edges.
        assertTrue(StandInServer.waitFor(() -> map.getPolygons().stream().anyMatch(p -> PolyUtil.containsLocation(street, p.getPoints(), false))));

        // Dunhua S. Rd., its count unknown: once the camera settles on it and the lots come again,
        // its new outline keeps the highlight and the window stays open
        Polygon drawn = map.getPolygons().get(0);
        // The tap moves the camera, and the lots are fetched and redrawn; the old polygon object
        // disappearing marks the redraw.
        tap(street);
        assertTrue(StandInServer.waitFor(() -> !map.getPolygons().contains(drawn)));
        List<Polygon> outlines = map.getPolygons().stream().filter(p -> PolyUtil.containsLocation(street, p.getPoints(), false)).collect(Collectors.toList());
        // Exactly one new outline covers the street, and it carries the clicked yellow, so the
        // highlight was reapplied to the redrawn polygon.
        assertEquals(1, outlines.size());
        Polygon tapped = outlines.get(0);
        assertEquals(parkInfo.getResources().getColor(R.color.polygon_yellow_click), tapped.getFillColor());
        assertEquals(View.VISIBLE, parkInfo.findViewById(R.id.ll_infowindow).getVisibility());
        Spanned count = (Spanned) ((TextView) parkInfo.findViewById(R.id.tv_remaining)).getText();
        // The unknown free count shows as -- of 18 in total.
        assertEquals("Free --/18", count.toString());
        // The first foreground colour span covers exactly the "--".
        ForegroundColorSpan colour = count.getSpans(0, count.length(), ForegroundColorSpan.class)[0];
        assertEquals("--", count.subSequence(count.getSpanStart(colour), count.getSpanEnd(colour)).toString());

        // A tap off the streets closes the window and sets the same outline back to plain yellow.
        tap(new LatLng(25.0425, 121.547));
        assertEquals(View.GONE, parkInfo.findViewById(R.id.ll_infowindow).getVisibility());
        assertEquals(parkInfo.getResources().getColor(R.color.polygon_yellow), tapped.getFillColor());
    }
}
