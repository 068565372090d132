package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.laidOut;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LatestNewsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Row colours as r (read, F2F6FF) or u (unread, FFFFE6), in list order. */
    private static String colours(LatestNews page) {
        StringBuilder colours = new StringBuilder();
        for (int i = 0; i < laidOut(page, R.id.rv_empty_view).getChildCount(); i++) {
            int colour = ((ColorDrawable) laidOut(page, R.id.rv_empty_view).getChildAt(i).findViewById(R.id.ll_content_layout).getBackground()).getColor();
            colours.append(colour == page.getResources().getColor(R.color.colorF2F6FF) ? 'r' : colour == page.getResources().getColor(R.color.colorFFFFE6) ? 'u' : '?');
        }
        return colours.toString();
    }

    private static LatestNews load(LatestNews page) throws Exception {
        assertTrue(StandInServer.waitFor(() -> laidOut(page, R.id.rv_empty_view).getChildCount() == 4));
        return page;
    }

    @Test
    public void drawerOpensNewsListAndAnItemWithTimeTitleContentAndLink() throws Exception {
        LatestNews news = load(openFromDrawer(R.id.ll_news, LatestNews.class));
        View row = laidOut(news, R.id.rv_empty_view).getChildAt(1);
        assertEquals("Night works at City Hall Plaza Underground Parking", text(row, R.id.tv_title));
        assertEquals("2025-03-01 08:00", text(row, R.id.tv_time));
        assertEquals("uuuu", colours(news));
        row.performClick();
        assertEquals("uruu", colours(news));

        Intent open = shadowOf(news).getNextStartedActivity();
        LatestNewsContentPage item = Robolectric.buildActivity(LatestNewsContentPage.class, open).setup().get();
        assertTrue(StandInServer.waitFor(() -> item.findViewById(R.id.pb_progress).getVisibility() == View.GONE));
        assertEquals("2025-12-31 23:59", ((TextView) item.findViewById(R.id.tv_contentpage_time)).getText().toString());
        assertEquals("Night works at City Hall Plaza Underground Parking", ((TextView) item.findViewById(R.id.tv_contentpage_title)).getText().toString());
        assertEquals("Mar-Apr, 23:00-06:00: Shifu Rd. entrance closed; use Songshou Rd.", ((TextView) item.findViewById(R.id.tv_contentpage_content)).getText().toString());
        item.findViewById(R.id.ll_contentpage_link_layout).performClick();
        Intent link = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://parking.example.org/news/N001", link.getDataString());
        item.findViewById(R.id.iv_back).performClick();
        assertTrue(item.isFinishing());

        // the next launch of the page keeps the read flag
        assertEquals("uruu", colours(load(Robolectric.buildActivity(LatestNews.class).setup().get())));
    }

    @Test
    public void savedReadFlagsMergeByNewsIdAndFailedRequestSaysNoNews() throws Exception {
        SharedPreferencesModule<String> preferences = new SharedPreferencesModule<>(org.robolectric.RuntimeEnvironment.getApplication());
        preferences.putJSONArray("news", new JSONArray()
                .put(new JSONObject().put("NewsId", "N003").put("isClick", true))
                .put(new JSONObject().put("NewsId", "N999").put("isClick", true))
                .put(new JSONObject().put("NewsId", "N004").put("isClick", false)));
        LatestNews news = load(Robolectric.buildActivity(LatestNews.class).setup().get());
        assertEquals("uuur", colours(news));
        assertEquals(4, preferences.getJSONArray("news").length());
        assertTrue(preferences.getJSONArray("news").getJSONObject(3).getBoolean("isClick"));

        LatestNews failing = Robolectric.buildActivity(LatestNews.class).create().get();
        ApiResponseData failed = new ApiResponseData();
        failed.Response_Status = "java.net.SocketTimeoutException: timeout";
        failing.ApiConnectFinish(3, failed);
        assertEquals("No news", ((TextView) failing.findViewById(R.id.tv_empty_content)).getText().toString());
        assertEquals(View.GONE, failing.findViewById(R.id.pb_progress).getVisibility());
    }
}
