/*
 * Robolectric tests that drive the events calendar against a local club server, which is started
 * and signed into before each test. Expected values are taken from the server's own event records
 * rather than written out, so the month list and dates hold in any month the tests run. Each test
 * opens the calendar from the side menu and reaches the request form, either through an event's
 * details or through a row's own button. It then checks what the form sends to the server's
 * event_requests, and the calendar insert intent that follows a successful send.
 */
package com.tordeno.android.golfer.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.golfer.AreaDScreens;
import com.tordeno.android.golfer.R;
import com.tordeno.android.golfer.calendar.models.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: the events calendar from the side menu, an event's details and a request for a place. */
@RunWith(RobolectricTestRunner.class)
public class AreaDCalendarTest {
    /**
     * SERVER parses the server's event_date strings. SHOWN reproduces the text the request form
     * puts in date_text, so expected times are formatted from the same parsed date.
     */
    private static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat SHOWN = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");

    /**
     * Every helper reads from the server started here, and the screens need the signed-in session.
     */
    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.signIn();
    }

    /**
     * First record that AreaDScreens.server returns from the "events" collection filtered on
     * social_event_id; get(0) fails the test if nothing matches.
     */
    private static JSONObject event(int id) throws Exception {
        return AreaDScreens.server("events", "social_event_id", id).get(0);
    }

    /**
     * Reads eventName from every adapter item in adapter order, so list comparisons also check
     * order; each item must be a CalendarEvent or the cast throws.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((CalendarEvent) list.getAdapter().getItem(i)).eventName);
        return out;
    }

    /** Lists the events of the day the event falls on, as a tap on that day does. */
    private static ListView day(CalendarActivity calendar, JSONObject event) throws Exception {
        // The full event date-time is passed as the tapped day; the returned ListView is the
        // activity's own list, refilled for that day.
        calendar.calListener.onDayClick(SERVER.parse(event.getString("event_date")));
        return (ListView) calendar.findViewById(R.id.list);
    }

    /**
     * Starts whatever intent the given activity launched most recently, so call it straight after
     * the click that opens the form.
     */
    private static CalendarRequestActivity request(Activity from) {
        return AppTestSupport.start(shadowOf(from).getNextStartedActivity(), CalendarRequestActivity.class);
    }

    @Test
    public void listsTheMonthOpensAGolfEventAndRequestsAPlace() throws Exception {
        CalendarActivity calendar = AreaDScreens.open("Events", CalendarActivity.class);
        assertEquals("Events", ((TextView) calendar.findViewById(R.id.titleText)).getText().toString());
        // Only events 13, 11 and 12 that fall in the current yyyy-MM are expected, in that order.
        // For example, if just 11 and 12 are in this month, the list must be exactly their two
        // names.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        List<String> thisMonth = new ArrayList<>();
        for (int id : new int[] {13, 11, 12}) {
            if (event(id).getString("event_date").startsWith(month)) thisMonth.add(event(id).getString("event_name"));
        }
        ListView list = (ListView) calendar.findViewById(R.id.list);
        assertEquals(thisMonth, names(list));
        // Today is expected to have no events, so the list empties and the no-events view shows.
        calendar.findViewById(R.id.todayBtn).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.noEvents_view).getVisibility());

        JSONObject golf = event(11);
        assertEquals(List.of("Member Golf Outing"), names(day(calendar, golf)));
        // Position 0 is the only row, event 11; the null view and id 0 are enough for the click
        // listener to open its details.
        list.performItemClick(null, 0, 0);
        CalendarEventDetailsActivity details = AppTestSupport.start(shadowOf(calendar).getNextStartedActivity(), CalendarEventDetailsActivity.class);
        assertEquals("First tee", ((TextView) details.findViewById(R.id.location_text)).getText().toString());
        details.findViewById(R.id.request_btn).performClick();
        CalendarRequestActivity form = request(details);
        // For this golf event, the form labels the count "# IN GROUP", offers the caddie option
        // and hides the time button.
        assertEquals("# IN GROUP", ((TextView) form.findViewById(R.id.num_lbl)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.caddie).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.time_button).getVisibility());
        ((EditText) form.findViewById(R.id.num_text)).setText("3");
        ((EditText) form.findViewById(R.id.notes_text)).setText("With two guests");
        form.findViewById(R.id.request_btn).performClick();
        // Lets the send reach the server before its records are read.
        AppTestSupport.settle();

        JSONObject sent = AreaDScreens.server("event_requests", "golfer_id", 1001).get(0);
        assertEquals(11, sent.getInt("social_event_id"));
        assertEquals("3", sent.getString("size"));
        assertEquals("With two guests", sent.getString("notes"));
        // No time was picked, so time_date goes out empty, and confirmation keeps its "Email"
        // value.
        assertEquals("Email", sent.getString("confirmation"));
        assertEquals("", sent.getString("time_date"));
        Intent insert = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Member Golf Outing", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The insert intent's begin time is event 11's own start, in epoch milliseconds.
        assertEquals(SERVER.parse(golf.getString("event_date")).getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The confirmation dialog appears only after the calendar insert returns RESULT_OK; its
        // neutral button then closes the form.
        shadowOf(form).receiveResult(insert, Activity.RESULT_OK, null);
        assertEquals("Reservation Request Received. We will send a confirmation shortly.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.settle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void aChosenTimeMustFallWithinTheEventAndThePartyMustBeOneOrMore() throws Exception {
        CalendarActivity calendar = AreaDScreens.open("Events", CalendarActivity.class);
        JSONObject dinner = event(12);
        ListView list = day(calendar, dinner);
        // Builds row 0 directly from the adapter so that its own request button can be tapped; the
        // form then opens from the calendar rather than from details.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.request_btn).performClick();
        CalendarRequestActivity form = request(calendar);
        assertEquals(View.GONE, form.findViewById(R.id.caddie).getVisibility());
        TextView time = (TextView) form.findViewById(R.id.date_text);
        Date start = SERVER.parse(dinner.getString("event_date"));

        AreaDScreens.pickTime(form, 20, 30);
        // 20:30 is kept, shown as the start plus 90 minutes, which means the dinner begins at
        // 19:00 on its date.
        assertEquals(SHOWN.format(new Date(start.getTime() + 90 * 60_000)), time.getText().toString());
        AreaDScreens.pickTime(form, 23, 30);
        // 23:30 falls outside the event, so the shown time goes back to the event's start.
        assertEquals(SHOWN.format(start), time.getText().toString());

        ((EditText) form.findViewById(R.id.num_text)).setText("0");
        form.findViewById(R.id.request_btn).performClick();
        assertEquals("We need the number of people in your party to make a reservation request.", AreaDScreens.alert());
        ((EditText) form.findViewById(R.id.num_text)).setText("99999999999");
        form.findViewById(R.id.request_btn).performClick();
        assertEquals("We need the number of people in your party to make a reservation request.", AreaDScreens.alert());
        assertTrue(AreaDScreens.server("event_requests", null, null).isEmpty());
        ((EditText) form.findViewById(R.id.num_text)).setText("2");
        form.findViewById(R.id.request_btn).performClick();
        AppTestSupport.settle();
        // The request carries the fallback start time exactly as it was shown.
        assertEquals(SHOWN.format(start), AreaDScreens.server("event_requests", "social_event_id", 12).get(0).getString("time_date"));
    }
}
