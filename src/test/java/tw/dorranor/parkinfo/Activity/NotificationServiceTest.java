/*
 * Tests of the car list page reached from payment inquiry: adding, renaming and deleting cars with
 * their toasts, the add row disappearing at three cars, and the checks on plate input. open()
 * follows the user's path and returns only after the first list reply, and answered() waits the
 * same way after each later request. enter() drives whichever dialog was shown last, so it must
 * follow the tap that opens one. rows() reads the plate text of every laid-out row into one string
 * such as "Car Q-1;".
 */
package tw.dorranor.parkinfo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.laidOut;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.openFromDrawer;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.row;
import static tw.dorranor.parkinfo.Activity.ParkingGuideTest.text;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Reached as the user does: drawer -> PaymentInquiry -> its notification entry. */
    private static NotificationService open() throws Exception {
        PaymentInquiry payment = openFromDrawer(R.id.ll_payment_inquiry, PaymentInquiry.class);
        assertTrue(StandInServer.waitFor(() -> PaymentInquiryTest.shown(payment)));
        row(payment, R.id.rv_bottom_empty_view, 2).findViewById(R.id.ll_layout_left).performClick();
        NotificationService page = Robolectric.buildActivity(NotificationService.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        // The page is returned only once its first reply has arrived, so the list is filled before
        // the test reads it.
        return answered(page);
    }

    private static NotificationService answered(NotificationService page) throws Exception {
        assertTrue(StandInServer.waitFor(() -> page.findViewById(R.id.pb_progress).getVisibility() == View.GONE));
        return page;
    }

    /** Types into the open dialog, picks the scooter if asked, presses Done; returns what the field kept. */
    private static String enter(NotificationService page, String carNo, boolean scooter) throws Exception {
        // The field is found in the most recently shown dialog, which is the one the preceding tap
        // opened.
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.et_hint);
        field.setText(carNo);
        if (scooter) {
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_motorcycle).performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_completion).performClick();
        answered(page);
        // The field's text is read after Done, showing what the input filter kept, whether or not
        // the plate was accepted.
        return field.getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String rows(NotificationService page) {
        StringBuilder rows = new StringBuilder();
        // Only rows the RecyclerView has laid out as children are counted.
        for (int i = 0; i < laidOut(page, R.id.rv_emptyview).getChildCount(); i++) {
            rows.append(text(row(page, R.id.rv_emptyview, i), R.id.tv_carnumber)).append(';');
        }
        return rows.toString();
    }

    private static void tapFirst(NotificationService page, int button) {
        row(page, R.id.rv_emptyview, 0).findViewById(button).performClick();
    }

    @Test
    public void addRenameDeleteCarsWithToastsAndAddRowHiddenAtThree() throws Exception {
        NotificationService page = open();
        View add = page.findViewById(R.id.ll_add_cardata);
        // The page starts with no cars.
        assertEquals("", rows(page));
        add.performClick();
        enter(page, "abc-1234", false);
        assertEquals("Added", toast());
        add.performClick();
        enter(page, "xy-99", true);
        // Renaming the first row to a scooter plate replaces it with ABD-5678.
        tapFirst(page, R.id.iv_rename);
        enter(page, "abd-5678", true);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        enter(page, "Q-1", false);
        // Lower-case input comes back in upper case, with Car or Scooter in front.
        assertEquals("Scooter ABD-5678;Scooter XY-99;Car Q-1;", rows(page));
        // With three cars listed, the add row is hidden.
        assertEquals(View.GONE, add.getVisibility());
        // a tap while the list waits for its layout, as after a reply, does nothing
        RecyclerView list = laidOut(page, R.id.rv_emptyview);
        // notifyDataSetChanged without a layout pass leaves the rows pending; a delete tap at that
        // point starts no request, so the progress bar stays GONE.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.pb_progress).getVisibility());
        // Deleting from the front, the list shrinks to 2, 1 and then 0 rows, and the add row is
        // shown again after each deletion.
        for (int left = 2; left >= 0; left--) {
            tapFirst(page, R.id.iv_delete);
            answered(page);
            assertEquals("Deleted", toast());
            assertEquals(left, laidOut(page, R.id.rv_emptyview).getChildCount());
            assertEquals(View.VISIBLE, add.getVisibility());
        }
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void carNumberFilterAndCheckRefuseBadInput() throws Exception {
        NotificationService page = open();
        page.findViewById(R.id.ll_add_cardata).performClick();
        // The field keeps nothing of "AB 12", so Done finds it empty and asks for a plate.
        assertEquals("", enter(page, "AB 12", false));
        assertEquals("Enter a plate number", toast());
        // These keep their text but fail the check: no dash, a leading dash, a trailing dash; the
        // dialog stays open for another try.
        for (String bad : new String[]{"AB12", "-AB1", "AB1-"}) {
            assertEquals(bad, enter(page, bad, false));
            assertEquals("Invalid plate, e.g. ABC-1234", toast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // The eleventh character of "ABCDE-12345" is not kept, so the field holds ten and the
        // plate is accepted as ABCDE-1234.
        assertEquals("ABCDE-1234", enter(page, "ABCDE-12345", false));
        assertEquals("Car ABCDE-1234;", rows(page));
        // The added car is removed before the test ends.
        tapFirst(page, R.id.iv_delete);
        answered(page);
    }
}
