/*
 * Covers booking grid reservations, and listing or deleting them, against the club server. A
 * side-menu entry opens a grid screen whose cells sit in columns of a container. Tapping a free
 * cell starts a confirm screen, and confirming sends the booking, then either returns to the main
 * screen or refuses with a toast. The helpers share an out-parameter array so a test can inspect
 * the confirm screen after confirm() returns. Checks go to the server's reservations for member
 * 1001, filtered by resource code.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordeno.android.AppTestSupport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J8: grid reservations from the side menu (Tee Times with a picker, Tennis Courts without) and My Reservations. */
@RunWith(RobolectricTestRunner.class)
public class AreaDReservationTest {
    /**
     * Golfer id of the signed-in member. Server reservations are filtered by it.
     */
    private static final int MEMBER = 1001;

    @Before
    public void setUp() {
        // The server is started before signing in, since signing in talks to it.
        AppTestSupport.startServer();
        AppTestSupport.signIn();
    }

    private static FrameLayout cell(ReservationActivity grid, int col, int row) {
        // The container's children are columns and each column's children are cells, so the column
        // index comes first.
        ViewGroup column = (ViewGroup) ((ViewGroup) grid.findViewById(R.id.container)).getChildAt(col);
        return (FrameLayout) column.getChildAt(row);
    }

    /** A finger lifted on the cell; returns the confirm screen it opens, or null. */
    private static Intent tap(ReservationActivity grid, int col, int row) {
        // Only a finger-up event is sent, at (1, 1) inside the cell. The grid books on the lift,
        // and no down event is needed.
        cell(grid, col, row).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        return shadowOf(grid).getNextStartedActivity();
    }

    /** Confirms on the screen the intent opens; returns that screen and the next screen it started (or null). */
    private static Intent confirm(Intent intent, ReservationConfirmActivity[] screen) {
        // The screen is put in slot 0 of the array, so the caller can still check whether it is
        // finishing after this returns.
        screen[0] = AppTestSupport.start(intent, ReservationConfirmActivity.class);
        screen[0].findViewById(R.id.confirm_button).performClick();
        AppTestSupport.settle();
        return shadowOf(screen[0]).getNextStartedActivity();
    }

    private static boolean shows(View image, int drawable) {
        // Drawables loaded from the same resource share one ConstantState, so matching states
        // means the image shows that resource.
        return ((ImageView) image).getDrawable().getConstantState() == image.getContext().getDrawable(drawable).getConstantState();
    }

    private static List<JSONObject> mine(String resource) throws Exception {
        List<JSONObject> out = AreaDScreens.server("reservations", "golfer_id", MEMBER);
        // Keeps only reservations of the given resource, such as "TEE" or "COURT".
        out.removeIf(r -> !r.optString("resource_code").equals(resource));
        return out;
    }

    @Test
    public void booksACellOnThePickedDayWithNotesAndPlayers() throws Exception {
        ReservationActivity grid = AreaDScreens.open("Tee Times", ReservationActivity.class);
        grid.findViewById(R.id.resDateButton).performClick();
        ListView days = ShadowDialog.getLatestDialog().findViewById(R.id.resDatesList);
        String second = (String) days.getAdapter().getItem(1);
        // Item 1 is the second day in the picker. The button then shows that day's text.
        days.performItemClick(null, 1, 1);
        AppTestSupport.settle();
        assertEquals(second, ((TextView) grid.findViewById(R.id.resDateButton)).getText().toString());

        ReservationConfirmActivity confirm = AppTestSupport.start(tap(grid, 1, 0), ReservationConfirmActivity.class);
        assertEquals(second, ((TextView) confirm.findViewById(R.id.display_date)).getText().toString());
        // Column 1, row 0 of the tee grid is the 7:00 slot, shown as "7:00-10".
        assertEquals("7:00-10", ((TextView) confirm.findViewById(R.id.cell_identifier)).getText().toString());
        ((Spinner) confirm.findViewById(R.id.custom_rez_picker)).setSelection(2);
        ((EditText) confirm.findViewById(R.id.notes_text)).setText("Two carts");
        AppTestSupport.settle();
        confirm.findViewById(R.id.confirm_button).performClick();
        AppTestSupport.settle();

        assertEquals("Congratulations, your spot is booked.", ShadowToast.getTextOfLatestToast());
        Intent home = shadowOf(confirm).getNextStartedActivity();
        assertEquals(GolferMainActivity.class.getName(), home.getComponent().getClassName());
        // The member already holds one tee reservation, so the new one is the second returned.
        JSONObject booked = mine("TEE").get(1);
        // The second day in the picker is two days from today, so the day list starts tomorrow.
        assertEquals(LocalDate.now().plusDays(2).toString(), booked.getString("requested_date"));
        assertEquals("7:00-10", booked.getString("cell_identifier"));
        assertEquals("Two carts", booked.getString("reservation_notes"));
        assertEquals("Players: 2", booked.getString("extra_text"));
    }

    @Test
    public void gridDrawsFreeReservedHiddenAndExcludedCells() throws Exception {
        ReservationActivity grid = AreaDScreens.open("Tennis Courts", ReservationActivity.class);
        assertTrue(shows(cell(grid, 1, 0).getChildAt(0), R.drawable.cabana_available));
        // A free cell in column 3 has a coloured background instead of a plain one.
        assertEquals(0xFFFFF59D, ((ColorDrawable) cell(grid, 3, 0).getBackground()).getColor());
        // tomorrow's A-1 is another member's
        assertTrue(shows(cell(grid, 0, 0).getChildAt(0), R.drawable.cabana_unavailable));
        // A cell booked by someone else starts no confirm screen. It only shows a toast.
        assertNull(tap(grid, 0, 0));
        assertEquals("Sorry, that spot is unavailable.", ShadowToast.getTextOfLatestToast());
        // the staff cell shows its bare image and can't be tapped
        assertTrue(shows(cell(grid, 3, 1).getChildAt(0), R.drawable.cabana));
        assertNull(tap(grid, 3, 1));
        assertTrue(shows(cell(grid, 2, 1).getChildAt(0), R.drawable.path_vert));
        FrameLayout palm = cell(grid, 3, 2);
        assertEquals(0xFFA5D6A7, ((ColorDrawable) palm.getBackground()).getColor());
        assertTrue(shows(palm.getChildAt(0), R.drawable.palm));
        // Excluded cells, here a palm, are drawn with several stacked views, and tapping them does
        // nothing.
        assertEquals(3, palm.getChildCount());
        assertNull(tap(grid, 3, 2));
    }

    @Test
    public void aCellTakenMeanwhileIsRefusedAndTheGridReloadsWithItReserved() throws Exception {
        ReservationActivity grid = AreaDScreens.open("Tennis Courts", ReservationActivity.class);
        // Two confirm intents for the same free cell are taken before either is confirmed, as if
        // two members tapped it.
        Intent first = tap(grid, 1, 1);
        Intent second = tap(grid, 1, 1);
        ReservationConfirmActivity[] screen = new ReservationConfirmActivity[1];
        assertEquals(GolferMainActivity.class.getName(), confirm(first, screen).getComponent().getClassName());
        assertEquals(1, mine("COURT").size());

        // The second confirm is refused, starts nothing and finishes its screen.
        assertNull(confirm(second, screen));
        ReservationConfirmActivity late = screen[0];
        assertEquals("Sorry, that spot is unavailable.", ShadowToast.getTextOfLatestToast());
        assertTrue(late.isFinishing());
        // The refused screen's result code is handed back to the grid, which reloads and now draws
        // the cell as reserved.
        shadowOf(grid).receiveResult(second, shadowOf(late).getResultCode(), null);
        AppTestSupport.settle();
        assertTrue(shows(cell(grid, 1, 1).getChildAt(0), R.drawable.cabana_unavailable));
        assertNull(tap(grid, 1, 1));
        // The refusal stored nothing, so the member still has one court reservation.
        assertEquals(1, mine("COURT").size());
    }

    @Test
    public void theDayListOpensEmptyBeforeTheDaysArrive() {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected and never run, so the days never arrive before the picker
        // opens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class).putExtra("resource_code", "TEE");
        ReservationActivity grid = Robolectric.buildActivity(ReservationActivity.class, intent).setup().get();
        grid.findViewById(R.id.resDateButton).performClick();
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.resDatesList)).getAdapter().getCount());
    }

    @Test
    public void aBookingThatFailsIsNotShownAsBooked() throws Exception {
        ReservationActivity grid = AreaDScreens.open("Tennis Courts", ReservationActivity.class);
        ReservationConfirmActivity[] screen = new ReservationConfirmActivity[1];
        ((Runnable) System.getProperties().get("clubserver.stop")).run();
        assertNull(confirm(tap(grid, 1, 1), screen));
        assertEquals("Sorry, your spot could not be booked. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen[0].isFinishing());
    }

    @Test
    public void theMembersMaximumIsRefused() throws Exception {
        ReservationActivity grid = AreaDScreens.open("Tee Times", ReservationActivity.class);
        Intent one = tap(grid, 0, 0);
        Intent two = tap(grid, 1, 0);
        ReservationConfirmActivity[] screen = new ReservationConfirmActivity[1];
        // The first booking brings the member to the maximum together with the seeded reservation.
        // The second is refused and its screen finishes.
        confirm(one, screen);
        assertNull(confirm(two, screen));
        assertEquals("Maximum reservations reached. Contact the club for support.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen[0].isFinishing());
        assertEquals(2, mine("TEE").size());
    }

    @Test
    public void listsMyReservationsByStartAndDeletesOneAfterConfirming() throws Exception {
        ReservationActivity grid = AreaDScreens.open("Tee Times", ReservationActivity.class);
        confirm(tap(grid, 1, 0), new ReservationConfirmActivity[1]);
        ReservationListActivity list = AreaDScreens.open("My Reservations", ReservationListActivity.class);
        ListView rows = list.findViewById(R.id.reservationListView);
        assertEquals(2, rows.getAdapter().getCount());
        // Measuring and laying out the list makes it create its row views, so the rows can be read
        // and clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Rows are ordered by start, so the new 7:00 booking is first and the seeded 8:00 one
        // second.
        View seeded = rows.getChildAt(1);
        assertEquals("8:00-1", ((TextView) seeded.findViewById(R.id.resLocationTextView)).getText().toString());
        seeded.findViewById(R.id.resDeleteButton).performClick();
        // Deletion happens only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();

        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("7:00-10", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("cell_identifier"));
        List<JSONObject> left = mine("TEE");
        assertEquals(1, left.size());
        assertEquals("7:00-10", left.get(0).getString("cell_identifier"));
        // Reopening the list reloads it from the server, and it still shows one row.
        ListView reopened = AreaDScreens.open("My Reservations", ReservationListActivity.class).findViewById(R.id.reservationListView);
        assertEquals(1, reopened.getAdapter().getCount());
    }
}
