/*
 * Robolectric test of the favourite map page. It saves a car park and a street with
 * FavoriteTest.openFavorites, opens each one from the list, and checks the map and its panels. For
 * the car park it checks the lot and entrance markers and the info window, and that a GPS fix adds
 * the user's marker. It also checks the intents for street view, navigation and details. For the
 * street it checks that a single polygon is drawn. fix sends a location through Robolectric's
 * LocationManager shadow, so the page gets location updates without a device.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteMapTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before this class's tests; the pages' requests are answered by StandInServer.
        StandInServer.start();
    }

    /** A location fix from the device's GPS. */
    static void fix(Context context, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // simulateLocation delivers the fix to the listeners registered with the shadowed
        // LocationManager.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void favoriteShowsLotEntrancesInfoWindowUserAndOpensDetailsStreetViewNavigation() throws Exception {
        // Granted before any page is built, so the map page already holds the permission while it
        // sets up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Favorite favorite = FavoriteTest.openFavorites("P001", "R001");
        ViewGroup list = favorite.findViewById(R.id.recyclerView);
        // With P001 and R001 the rows are the car heading, P001, the street heading and R001, so
        // child 1 is P001.
        list.getChildAt(1).performClick();
        // The list's click only records the FavoriteMap intent; the test builds the activity from
        // that intent.
        FavoriteMap lot = Robolectric.buildActivity(FavoriteMap.class, shadowOf(favorite).getNextStartedActivity()).setup().get();
        GoogleMap map = FavoriteTest.mapOf(lot);
        // the lot's marker, then its two entrances
        assertTrue(StandInServer.waitFor(() -> map.getMarkers().size() == 3));
        assertEquals(new LatLng(25.038, 121.564), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(25.0383, 121.5636), map.getMarkers().get(1).getPosition());
        assertEquals(View.VISIBLE, lot.findViewById(R.id.ll_infowindow).getVisibility());
        assertEquals(View.VISIBLE, lot.findViewById(R.id.ll_streetview_navigation).getVisibility());
        // The remaining-space text reads Free remaining/total.
        assertEquals("Free 120/450", FavoriteTest.text(lot.findViewById(R.id.tv_remaining)));
        assertEquals(View.GONE, lot.findViewById(R.id.iv_favorite).getVisibility());

        fix(lot, 25.04, 121.56);
        // The fix adds a fourth marker, the user's, at index 3.
        assertTrue(StandInServer.waitFor(() -> map.getMarkers().size() == 4));
        assertEquals(new LatLng(25.04, 121.56), map.getMarkers().get(3).getPosition());
        lot.findViewById(R.id.iv_positioning).performClick();
        // The positioning button moves the camera to the last fix.
        assertEquals(new LatLng(25.04, 121.56), map.getCameraPosition().target);

        lot.findViewById(R.id.ll_streetview).performClick();
        Intent streetView = shadowOf(lot).getNextStartedActivity();
        assertEquals(StreetView.class.getName(), streetView.getComponent().getClassName());
        assertTrue(streetView.getBooleanExtra("isFavorite", false));
        // The entrance data passed to street view is checked only for containing one coordinate.
        assertTrue(streetView.getStringExtra("EntranceData").contains("25.0376"));
        lot.findViewById(R.id.ll_navigation).performClick();
        // The intent started by navigation carries a market URI for the Maps package.
        assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(lot).getNextStartedActivity().getDataString());

        lot.findViewById(R.id.iv_infowindow_more_info_top).performClick();
        // peek leaves the intent in the queue, so getNextStartedActivity below still returns it.
        assertTrue(StandInServer.waitFor(() -> shadowOf(lot).peekNextStartedActivity() != null));
        Intent detail = shadowOf(lot).getNextStartedActivity();
        assertTrue(detail.getBooleanExtra("isFavorite", false));
        // opened from a favourite, the details' star is the clear icon back to the list
        ParkInfoDetail details = Robolectric.buildActivity(ParkInfoDetail.class, detail).setup().get();
        details.findViewById(R.id.iv_favorite).performClick();
        // Clicking that icon starts the Favorite list page.
        assertEquals(Favorite.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // the street section is its polygon, with no more-info buttons
        list.getChildAt(3).performClick();
        FavoriteMap street = Robolectric.buildActivity(FavoriteMap.class, shadowOf(favorite).getNextStartedActivity()).setup().get();
        // The street favourite (child 3) draws one polygon on its map.
        assertEquals(1, FavoriteTest.mapOf(street).getPolygons().size());
        // A street has no more-info button.
        assertEquals(View.GONE, street.findViewById(R.id.iv_infowindow_more_info_top).getVisibility());
    }
}
