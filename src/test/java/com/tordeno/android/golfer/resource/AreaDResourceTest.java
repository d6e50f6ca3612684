/*
 * Robolectric tests of the request form opened from the side menu's "Lessons" item, with a fresh
 * server, sign-in and form for each test. The ask helper fills in the party size, optionally picks
 * a date through the date dialog and then a time, and presses request. Tests check the resulting
 * alert and the server's resource_requests records. The refusal cases sit on the class comment's
 * rules: one lead day, closed Sundays, and weekday hours up to 17:00.
 */
package com.tordeno.android.golfer.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.golfer.AreaDScreens;
import com.tordeno.android.golfer.R;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J10: the Lessons resource from the side menu (one lead day, closed Sundays, 08:00-17:00 on weekdays). */
@RunWith(RobolectricTestRunner.class)
public class AreaDResourceTest {
    /**
     * Created fresh in setUp and shared by ask and the tests.
     */
    private ResourceRequestActivity form;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signIn();
        form = AreaDScreens.open("Lessons", ResourceRequestActivity.class);
    }

    /**
     * Starts from tomorrow, so the result is never today. If today is Tuesday, next(TUESDAY) is a
     * week away, which always clears the one-day lead.
     */
    private static LocalDate next(DayOfWeek day) {
        LocalDate d = LocalDate.now().plusDays(1);
        while (d.getDayOfWeek() != day) d = d.plusDays(1);
        return d;
    }

    /**
     * With a null date, only the party size is set before pressing request, so the check for a
     * missing date and time is what runs.
     */
    private void ask(String party, LocalDate date, int hour, int minute) {
        ((EditText) form.findViewById(R.id.num_text)).setText(party);
        if (date != null) {
            form.findViewById(R.id.date_button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            dialog.findViewById(R.id.date_time_set).performClick();
            AreaDScreens.pickTime(form, hour, minute);
        }
        form.findViewById(R.id.request_btn).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void sendsAValidRequest() throws Exception {
        assertEquals("Private Lesson", ((TextView) form.findViewById(R.id.titleText)).getText().toString());
        assertEquals("What would you like to work on?", ((EditText) form.findViewById(R.id.notes_text)).getHint().toString());
        assertEquals(View.GONE, form.findViewById(R.id.caddie).getVisibility());
        ((EditText) form.findViewById(R.id.notes_text)).setText("Putting");
        // A Tuesday at 10:00 is a weekday, inside opening hours and at least a day out.
        ask("2", next(DayOfWeek.TUESDAY), 10, 0);

        assertEquals("Request Received. We will send a confirmation shortly.", AreaDScreens.alert());
        JSONObject sent = AreaDScreens.server("resource_requests", "golfer_id", 1001).get(0);
        assertEquals("1", sent.getString("client_resource_id"));
        assertEquals("2", sent.getString("size"));
        assertEquals("Putting", sent.getString("notes"));
        assertEquals("LESSON", sent.getString("type"));
        assertEquals("No", sent.getString("caddie"));
        // time_date is sent exactly as the form displays it.
        assertEquals(((TextView) form.findViewById(R.id.date_text)).getText().toString(), sent.getString("time_date"));
        assertTrue(sent.getString("time_date").endsWith("10:00 AM"));
    }

    @Test
    public void refusesASmallPartyNoTimeTooSoonAClosedDayAndClosedHours() throws Exception {
        // Checks are met in this order: party size, missing date, lead time, closed day, hours.
        ask("0", null, 0, 0);
        assertEquals("We need the number of people in your party to make a reservation request.", AreaDScreens.alert());
        ask("99999999999", null, 0, 0);
        assertEquals("We need the number of people in your party to make a reservation request.", AreaDScreens.alert());
        ask("2", null, 0, 0);
        assertEquals("We need the date and time to make a resource request.", AreaDScreens.alert());
        ask("2", LocalDate.now(), 10, 0);
        assertEquals("Time needs to be at least 1 day(s) out. Please choose another day.", AreaDScreens.alert());
        ask("2", next(DayOfWeek.SUNDAY), 10, 0);
        assertEquals("Chosen day is not available. Please choose another day.", AreaDScreens.alert());
        // 17:00 is refused, so the closing hour itself is outside the allowed time.
        ask("2", next(DayOfWeek.MONDAY), 17, 0);
        assertEquals("Chosen time is outside normal operating hours. Please choose another time.", AreaDScreens.alert());
        assertTrue(AreaDScreens.server("resource_requests", null, null).isEmpty());
        // After refusals nothing reaches the server and the button stays usable.
        assertTrue(form.findViewById(R.id.request_btn).isEnabled());
    }

    @Test
    public void opensWithOneLookupOfTheResource() {
        List<Runnable> held = new ArrayList<>();
        // Captures AsyncTasks instead of running them, so counting them shows how many lookups
        // opening the form starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(ResourceRequestActivity.class, form.getIntent()).setup();
        assertEquals(1, held.size());
    }
}
