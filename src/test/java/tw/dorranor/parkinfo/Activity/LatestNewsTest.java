/*
 * Robolectric tests of the news list page and the item page it opens, run against StandInServer,
 * which is started once for the class. colours() waits for the list to lay out four rows and turns
 * each row's background into one letter, so a single string records the read state of the whole
 * list. The first test opens the list from the bottom drawer, taps a row, follows it to the item
 * page and its link, then builds a new list to see the flag kept. The second test seeds saved read
 * flags in preferences, then hands a failed reply straight to ApiConnectFinish.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.laidOut;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.row;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LatestNewsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test of the class; every test below depends on the server answering
        // the pages' requests.
        StandInServer.start();
    }

    /** Waits for the four news rows; gives their colours in order, r read (F2F6FF), u unread. */
    private static String colours(LatestNews page) throws Exception {
        // The result of waitFor is asserted so that a list which never reaches four rows fails
        // here rather than at a row lookup below.
        assertTrue(StandInServer.waitFor(() -> laidOut(page, R.id.rv_empty_view).getChildCount() == 4));
        StringBuilder colours = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int colour = ((ColorDrawable) row(page, R.id.rv_empty_view, i).findViewById(R.id.ll_content_layout).getBackground()).getColor();
            // Any colour that is neither of the two becomes '?', so an unexpected background
            // breaks the string comparison instead of passing as one of the states.
            colours.append(colour == page.getColor(R.color.colorF2F6FF) ? 'r' : colour == page.getColor(R.color.colorFFFFE6) ? 'u' : '?');
        }
        return colours.toString();
    }

    @Test
    public void drawerOpensNewsListAndAnItemWithTimeTitleContentAndLink() throws Exception {
        LatestNews news = openFromDrawer(R.id.ll_news, LatestNews.class);
        // With no saved flags, all four rows start unread.
        assertEquals("uuuu", colours(news));
        View row = row(news, R.id.rv_empty_view, 1);
        assertEquals("Night works at City Hall Plaza Underground Parking", text(row, R.id.tv_title));
        assertEquals("2025-03-01 08:00", text(row, R.id.tv_time));
        // Tapping the row at index 1 changes only its letter, so "uuuu" becomes "uruu".
        row.performClick();
        assertEquals("uruu", colours(news));

        // The item page is built from the intent the list started, so it gets the same extras a
        // real tap would send.
        LatestNewsContentPage item = Robolectric.buildActivity(LatestNewsContentPage.class, shadowOf(news).getNextStartedActivity()).setup().get();
        // The progress bar going to GONE is taken as the sign that the reply arrived, so the texts
        // are only read after that.
        assertTrue(StandInServer.waitFor(() -> item.findViewById(R.id.pb_progress).getVisibility() == View.GONE));
        // The time on the item page comes from the item's own reply and differs from the time the
        // list row showed.
        assertEquals("2025-12-31 23:59", text(item, R.id.tv_contentpage_time));
        assertEquals("Night works at City Hall Plaza Underground Parking", text(item, R.id.tv_contentpage_title));
        assertEquals("Mar-Apr, 23:00-06:00: Shifu Rd. entrance closed; use Songshou Rd.", text(item, R.id.tv_contentpage_content));
        item.findViewById(R.id.ll_contentpage_link_layout).performClick();
        Intent link = shadowOf(item).getNextStartedActivity();
        // Action and URI are joined into one string so that a failure prints both.
        assertEquals(Intent.ACTION_VIEW + " https://parking.example.org/news/N001", link.getAction() + " " + link.getDataString());
        item.findViewById(R.id.iv_back).performClick();
        assertTrue(item.isFinishing());
        // the next time the page opens the item is still read
        assertEquals("uruu", colours(Robolectric.buildActivity(LatestNews.class).setup().get()));
    }

    @Test
    public void savedReadFlagsMergeByNewsIdAndFailedRequestSaysNoNews() throws Exception {
        SharedPreferencesModule<String> preferences = new SharedPreferencesModule<>(RuntimeEnvironment.getApplication());
        // Three saved entries: N003 read, N999 read, and N004 unread; N999 is an id none of the
        // served rows carries.
        preferences.putJSONArray("news", new JSONArray().put(new JSONObject().put("NewsId", "N003").put("isClick", true))
                .put(new JSONObject().put("NewsId", "N999").put("isClick", true)).put(new JSONObject().put("NewsId", "N004").put("isClick", false)));
        // Saved flags are matched by NewsId, and the list comes out with only its last row read.
        assertEquals("uuur", colours(Robolectric.buildActivity(LatestNews.class).setup().get()));
        // After loading, the saved array holds four entries, one for each row, and the entry at
        // index 3 keeps isClick true.
        assertEquals(4, preferences.getJSONArray("news").length());
        assertTrue(preferences.getJSONArray("news").getJSONObject(3).getBoolean("isClick"));

        // Only create() is called, not setup(); the test feeds the reply to the page itself.
        LatestNews failing = Robolectric.buildActivity(LatestNews.class).create().get();
        ApiResponseData failed = new ApiResponseData();
        // The reply carries no data, only an exception text in Response_Status, and the page must
        // fall back to its empty-state message.
        failed.Response_Status = "java.net.SocketTimeoutException: timeout";
        failing.ApiConnectFinish(3, failed);
        assertEquals("No news", text(failing, R.id.tv_empty_content));
    }
}
