/*
 * Tests of the street-view page. One test reaches it from a lot's details page; the other builds
 * it straight from an intent whose lot and entrance data are JSON text. Each takes the panorama
 * through the fragment's async callback and the small map through FavoriteTest.mapOf. It then
 * checks panorama position and bearing, the entrance tabs, the road-name label and the map markers
 * as tabs are tapped. Finally it checks where the finish and back controls lead.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.FavoriteTest.text;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StreetViewTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void streetViewShowsFirstEntranceTabsPerEntranceSmallMapAndReturns() throws Exception {
        ParkInfoDetail detail = ParkInfoDetailTest.openDetails("P002");
        detail.findViewById(R.id.ll_streetview).performClick();
        // Robolectric only records the intent the details page started, so the test builds the
        // activity from it itself.
        StreetView streetView = Robolectric.buildActivity(StreetView.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The lambda can only assign into an effectively final local, hence the one-element array.
        // The reads right after rely on the callback having already run.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((StreetViewPanoramaFragment) streetView.getFragmentManager().findFragmentById(R.id.streetviewpanorama)).getStreetViewPanoramaAsync(p -> panorama[0] = p);
        GoogleMap map = FavoriteTest.mapOf(streetView);

        // The panorama opens on the first entrance (25.0463, 121.5158), not on the lot, whose
        // marker below sits at 25.0466, 121.5163.
        assertEquals(new LatLng(25.0463, 121.5158), panorama[0].getLocation().position);
        assertEquals(180f, panorama[0].getPanoramaCamera().bearing, 0f);
        ViewGroup tabs = streetView.findViewById(R.id.ll_multienter);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Zhongxiao W. Rd. entrance", text(streetView.findViewById(R.id.tv_road_name)));
        assertTrue(tabs.getChildAt(0).isSelected());
        // the small map: the lot, its first entrance, centred on the lot
        assertEquals(new LatLng(25.0466, 121.5163), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(25.0463, 121.5158), map.getMarkers().get(1).getPosition());
        assertEquals(new LatLng(25.0466, 121.5163), map.getCameraPosition().target);

        // The second tab moves the panorama to its own entrance with bearing 270 and takes the
        // selection. It also replaces the entrance marker rather than adding one, so the count
        // stays at two.
        tabs.getChildAt(1).performClick();
        assertEquals(new LatLng(25.0461, 121.5149), panorama[0].getLocation().position);
        assertEquals(270f, panorama[0].getPanoramaCamera().bearing, 0f);
        assertEquals("Guanqian Rd. entrance", text(streetView.findViewById(R.id.tv_road_name)));
        assertFalse(tabs.getChildAt(0).isSelected());
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(25.0461, 121.5149), map.getMarkers().get(1).getPosition());

        // Without isFavorite in the intent, finish returns to ParkInfo and closes this page.
        streetView.findViewById(R.id.v_map_finish).performClick();
        assertEquals(ParkInfo.class.getName(), shadowOf(streetView).getNextStartedActivity().getComponent().getClassName());
        assertTrue(streetView.isFinishing());
    }

    @Test
    public void roadNameIsEntranceNameElseLabelAndFavoritesReturnToFavoriteMap() throws Exception {
        // Entrance names are the text 'null', '--' and a real name. The first two are treated as
        // nameless; the third keeps its name.
        Intent intent = new Intent().putExtra("isFavorite", true).putExtra("Data", "{ParkId:P003,Lat:25.0425,Lon:121.5062,WKT:'null',FullRateLevelColor:green}")
                .putExtra("EntranceData", "[{EntranceName:'null',Lat:25.0427,Lon:121.5064},{EntranceName:'--',Lat:25.0428,Lon:121.5065},{EntranceName:'East gate',Lat:25.0429,Lon:121.5066}]");
        // a tap before the map and panorama are ready changes nothing
        ViewGroup early = Robolectric.buildActivity(StreetView.class, intent).create().get().findViewById(R.id.ll_multienter);
        // create() stops before start and resume, so the map and panorama are not ready when tab 2
        // is tapped, and tab 0 keeps its selection.
        early.getChildAt(2).performClick();
        assertTrue(early.getChildAt(0).isSelected());
        StreetView streetView = Robolectric.buildActivity(StreetView.class, intent).setup().get();
        ViewGroup tabs = streetView.findViewById(R.id.ll_multienter);
        // the host's geocoder finds no address here, so nameless entrances get the generic label
        String label = streetView.getString(R.string.streetview_entrance);
        // Tab 0 is the first, nameless entrance, so the road name shows the label as well; tab 2
        // keeps its own name.
        assertEquals(label, text(streetView.findViewById(R.id.tv_road_name)));
        assertEquals(label, text(tabs.getChildAt(1)));
        assertEquals("East gate", text(tabs.getChildAt(2)));
        streetView.findViewById(R.id.v_map_finish).performClick();
        // With isFavorite set, finish leads to FavoriteMap instead of ParkInfo.
        assertEquals(FavoriteMap.class.getName(), shadowOf(streetView).getNextStartedActivity().getComponent().getClassName());
        // A second page from the same intent shows that back only finishes the page and starts
        // nothing.
        StreetView again = Robolectric.buildActivity(StreetView.class, intent).setup().get();
        again.findViewById(R.id.iv_back).performClick();
        assertTrue(again.isFinishing());
    }
}
