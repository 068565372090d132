/*
 * Tests of the behaviour that every page inherits from MainModule: the bottom drawer, which opens
 * by tap or by drag, switching pages from its items, and the back key. launch() reproduces a cold
 * start: StartUp from the launcher intent, a little over a second on the main looper, then the
 * ParkInfo map page that StartUp starts. Before each test, freshTask empties the static
 * MainModule.activityTask so pages from one test do not carry into the next. assertDrawer checks
 * open or closed through five views at once: scroll offset, the close and more buttons, and the
 * mask's alpha and visibility.
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainModuleTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void freshTask() {
        // activityTask is static, so whatever it holds would otherwise survive from one test to
        // the next in the same JVM.
        MainModule.activityTask.clear();
    }

    /** The app from its launcher intent: StartUp, then after its second the map page it opens. */
    static ParkInfo launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Location access is granted before StartUp runs, so the map page starts with it already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<StartUp> startUp = Robolectric.buildActivity(StartUp.class, launch).setup();
        // 1100 ms of simulated time lets StartUp's step after one second run; without it,
        // getNextStartedActivity below would find nothing.
        idle(1100);
        ParkInfo map = Robolectric.buildActivity(ParkInfo.class, shadowOf(startUp.get()).getNextStartedActivity()).setup().get();
        // the host then ends the finished splash
        startUp.pause().stop().destroy();
        return map;
    }

    private static boolean back(MainModule page) {
        // The return value tells whether the page consumed the back key.
        return page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void idle(long ms) {
        // Robolectric's paused main looper runs posted work and animations only when advanced;
        // this moves simulated time, not wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger put on the item at y, moved to each of ys and lifted. */
    static void drag(View item, float y, float... ys) {
        // All events share one time and keep x at 10; only y changes along the drag.
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (float to : ys) {
            item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
        }
        // The lift happens at the last move's y, so ys must not be empty or this index becomes -1
        // and throws.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, ys[ys.length - 1], 0));
        // 200 ms lets the drawer's snap after release finish before anything is asserted.
        idle(200);
    }

    static void assertDrawer(MainModule page, boolean open) {
        // The open offset is screenHeight_int / 9.6, truncated; for example, a height of 1920
        // gives 200 px.
        assertEquals(open ? (int) (page.screenHeight_int / 9.6) : 0, page.findViewById(R.id.ll_drawer_anime).getScrollY());
        assertEquals(open ? View.VISIBLE : View.GONE, page.ll_close.getVisibility());
        assertEquals(open ? View.GONE : View.VISIBLE, page.ll_moreFunction.getVisibility());
        assertEquals(open ? 0.6f : 0f, page.v_mask.getAlpha(), 0.001f);
        assertEquals(open, page.v_mask.getVisibility() == View.VISIBLE);
    }

    @Test
    public void bottomDrawerOpensClosesAndSwitchesPagesAndBackKeyReturnsToTheMap() {
        ParkInfo map = launch();
        SharedPreferencesModule<String> preferences = new SharedPreferencesModule<>(map);
        assertTrue(map.ll_parkingInfo.isSelected());

        map.ll_moreFunction.performClick();
        // 600 ms covers the open or close animation before the state is checked.
        idle(600);
        assertDrawer(map, true);
        map.v_mask.performClick();
        idle(600);
        assertDrawer(map, false);

        int open = (int) (map.screenHeight_int / 9.6);
        // An upward drag of 80% of the open height passes the halfway point, so the drawer snaps
        // open; the same drag downward then snaps it closed.
        drag(map.ll_news, 300, 300 - open * 0.8f);
        assertDrawer(map, true);
        drag(map.ll_news, 300, 300 + open * 0.8f);
        assertDrawer(map, false);

        // The current page's item does nothing; another one opens its page and closes this one.
        map.ll_parkingInfo.performClick();
        // Null means tapping the current page's own item started nothing.
        assertNull(shadowOf(map).getNextStartedActivity());
        map.ll_news.performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(LatestNews.class.getName(), next.getComponent().getClassName());
        // The new page is recorded under pageStatus, and the map finishes, as part of the same
        // tap.
        assertEquals("news", preferences.getStringZero("pageStatus"));
        assertTrue(map.isFinishing());

        LatestNews news = Robolectric.buildActivity(LatestNews.class, next).setup().get();
        assertTrue(news.ll_news.isSelected());
        assertFalse(news.ll_parkingInfo.isSelected());
        // On a page reached from the drawer, the back key is consumed, starts the map, and records
        // parking_info.
        assertTrue(news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ParkInfo.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        assertEquals("parking_info", preferences.getStringZero("pageStatus"));
        assertTrue(news.isFinishing());
    }

    @Test
    public void drawerSnapsAtHalfItsHeightAndIgnoresTapsWhileDimmingOrUnderTheRightDrawer() {
        ParkInfo map = launch();
        // half is open divided by two, from 19.2; with a height of 1920 that gives open 200 and
        // half 100.
        int open = (int) (map.screenHeight_int / 9.6), half = (int) (map.screenHeight_int / 19.2);

        // A 4 px move stays within the tap limit, so it opens the drawer like a click.
        drag(map.ll_moreFunction, 300, 304);  // moves of 5 px or less are a tap
        idle(600);
        assertDrawer(map, true);
        map.ll_close.performClick();
        idle(600);
        assertDrawer(map, false);

        // A drag of exactly half the height is enough to snap open.
        drag(map.ll_news, 300, 300 - half);
        assertDrawer(map, true);
        // Starting open, a downward drag of open - half + 1 leaves the scroll at half - 1, just
        // under the snap point, so the drawer closes.
        drag(map.ll_news, 300, 300 + open - half + 1);
        assertDrawer(map, false);
        // Drags of twice the open height overshoot in each direction, and the drawer still ends
        // fully open or fully closed.
        drag(map.ll_news, 300, 300 - open * 2);
        assertDrawer(map, true);
        drag(map.ll_news, 300, 300 + open * 2);
        assertDrawer(map, false);

        // Halfway through a drag the mask is not fully dimmed, and a tap on it does nothing.
        long t = SystemClock.uptimeMillis();
        map.ll_news.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        map.ll_news.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300 - half, 0));
        map.v_mask.performClick();
        idle(600);
        // The scroll follows the finger while it is down; the mask's alpha grows by 0.003 per
        // pixel, so half = 100 gives 0.3, and a full 200 px gives the 0.6 that assertDrawer
        // expects.
        assertEquals(half, map.findViewById(R.id.ll_drawer_anime).getScrollY());
        assertEquals(half * 0.003f, map.v_mask.getAlpha(), 0.001f);
        // Lifting at exactly half snaps the drawer open.
        map.ll_news.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300 - half, 0));
        idle(200);
        assertDrawer(map, true);
        map.ll_close.performClick();
        idle(600);

        // The right drawer slides as the window draws its frames.
        map.ll_car_select.performClick();
        // 40 frames of 16 ms, 640 ms in all, each followed by a draw.
        for (int i = 0; i < 40; i++) {
            idle(16);
            map.getWindow().getDecorView().draw(new Canvas());
        }
        assertTrue(map.dl_right_drawer.isDrawerOpen(Gravity.END));
        // While the right drawer is open, both taps are ignored: the bottom drawer stays closed
        // and no page starts.
        map.ll_moreFunction.performClick();
        map.ll_news.performClick();
        idle(600);
        assertDrawer(map, false);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void backKeyClosesAPageOpenedOverAnotherAndOnTheLastOneGoesToTheMap() throws Exception {
        ParkInfo map = launch();
        // On the map with nothing below it, back is consumed and does nothing: the map does not
        // finish and no page starts.
        assertTrue(back(map));
        assertFalse(map.isFinishing());
        assertNull(shadowOf(map).getNextStartedActivity());

        // Waits for MainModule.pid to be filled before opening the payment page.
        assertTrue(StandInServer.waitFor(() -> !MainModule.pid.isEmpty()));
        map.findViewById(R.id.ll_payment_inquiry).performClick();
        PaymentInquiry payment = Robolectric.buildActivity(PaymentInquiry.class, shadowOf(map).getNextStartedActivity()).setup().get();
        assertTrue(StandInServer.waitFor(() -> PaymentInquiryTest.shown(payment)));
        // The left part of the third row opens NotificationService, the same path
        // NotificationServiceTest takes.
        ParkingGuideTest.row(payment, R.id.rv_bottom_empty_view, 2).findViewById(R.id.ll_layout_left).performClick();
        Intent cars = shadowOf(payment).getNextStartedActivity();
        // one closed by its title's arrow, one by the back key
        for (boolean arrow : new boolean[]{true, false}) {
            // Each pass builds a new page from the same intent, so both ways of closing are tried
            // on a fresh page.
            ActivityController<NotificationService> page = Robolectric.buildActivity(NotificationService.class, cars).setup();
            assertTrue(StandInServer.waitFor(() -> page.get().findViewById(R.id.pb_progress).getVisibility() == View.GONE));
            if (arrow) {
                page.get().findViewById(R.id.iv_back).performClick();
            } else {
                assertTrue(back(page.get()));
            }
            assertTrue(page.get().isFinishing());
            // The closed page is taken through the rest of its lifecycle, as the host would do
            // after finish.
            page.pause().stop().destroy();
        }
        // Once both notification pages are gone, the payment page is the last one, so back leads
        // to the map.
        assertTrue(back(payment));
        assertEquals(ParkInfo.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }
}
