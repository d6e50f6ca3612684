/*
 * Exercises the member's notifications inbox and the survey screen against the in-process club
 * server, then checks the server's JSON state directly. `setUp` signs the member in before each
 * test, so every screen opens as that member. The tests open a screen, act on its views, call
 * `AppTestSupport.settle` so the requests finish, and then read the server lists through `find`.
 * `find` and `rateAndSend` are package-visible because `AreaBPushTest` reuses them for the same
 * server lookups and survey flow.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordeno.android.AppTestRunner;
import com.tordeno.android.AppTestSupport;

import clubserver.ClubServer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class AreaBNotificationsTest {
    @Before
    public void setUp() {
        AppTestSupport.signIn();
    }

    /**
     * Scans the named server list while holding the state object's monitor and returns the first
     * entry whose field, as a string, equals `String.valueOf(value)`. This lets an int such as 801
     * match a stored 801 or "801". It returns null when the list is absent or nothing matches.
     */
    static JSONObject find(String list, String field, Object value) throws Exception {
        synchronized (ClubServer.state()) {
            JSONArray a = ClubServer.state().optJSONArray(list);
            for (int i = 0; a != null && i < a.length(); i++) {
                if (String.valueOf(value).equals(a.getJSONObject(i).optString(field))) return a.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Gets the row from the adapter rather than from the laid-out children, so any position can be
     * tapped. The listener receives the same view, position and id that a real tap would give it.
     */
    private static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Rates the open survey and sends it; the thank-you shows, and the main screen follows 5 s after the reply. */
    static void rateAndSend(SurveyDialogActivity survey, float stars, String comment) {
        ((RatingBar) survey.findViewById(R.id.starBar)).setRating(stars);
        ((EditText) survey.findViewById(R.id.commentText)).setText(comment);
        survey.findViewById(R.id.send_btn).performClick();
        assertEquals("Thank You", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The thank-you appears at once, but the hand-off waits for the reply, so the pending
        // request has to finish before the clock is advanced.
        AppTestSupport.settle();
        // Moves the main looper's clock forward 5 s so the delayed start of the main screen runs;
        // without it `getNextStartedActivity` would find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(GolferMainActivity.class.getName(), shadowOf(survey).getNextStartedActivity().getComponent().getClassName());
    }

    /** J14: the member's notifications; swipe-delete removes one on the server; an event asking for an answer takes the RSVP. */
    @Test
    public void notificationsListDeleteAndRsvp() throws Exception {
        GolferNotificationsActivity a = AppTestSupport.openMenuItem("Notifications||notifications", GolferNotificationsActivity.class);
        ListView list = (ListView) a.findViewById(R.id.golfer_notifications_listview);
        // The seeded server data gives this member three notifications; position 2 is the welcome
        // notice with id 801, which is deleted below.
        assertEquals(3, list.getAdapter().getCount());
        TextView header = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text1);
        assertEquals("Welcome to the new club app!", header.getText().toString());

        // `getView` builds a fresh row, so this clicks that row's own delete button, not a view on
        // screen.
        list.getAdapter().getView(2, null, list).findViewById(R.id.deleteBtn).performClick();
        AppTestSupport.settle();
        assertEquals(null, find("notifications", "golfer_notification_id", 801));
        // The adapter drops the row once the delete has finished on the server, so the former
        // position 1 is still at position 1.
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the event that asks for an answer (social event 12); tapping it opens a dialog
        // whose view is a number field for the attendee count.
        tap(list, 1);
        AlertDialog rsvp = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rsvp).getView()).setText("3");
        rsvp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent calendar = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Wine Dinner", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // Worked example: the event starts seven days from today at 19:00 local time; the end
        // extra is 3 × 3,600,000 ms = 10,800,000 ms later.
        long begin = LocalDate.now().plusDays(7).atTime(19, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(begin, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin + 3 * 3600_000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The calendar intent comes before the RSVP request completes, so the server is checked
        // only after settling.
        AppTestSupport.settle();
        JSONObject reply = find("rsvps", "social_event_id", 12);
        assertEquals("1", reply.getString("is_attending"));
        assertEquals("3", reply.getString("attendees"));
        // The row's backing map is updated too, so the list shows the answer without reloading.
        assertEquals("1", ((Map<?, ?>) list.getAdapter().getItem(1)).get("is_attending"));
    }

    /** Event and survey rows with headers under six characters, and an event whose text holds "null", keep their icons and RSVP. */
    @Test
    public void shortHeadersAndNullInAnEventKeepIconsAndRsvp() throws Exception {
        // The server state is changed before the screen opens, so the adapter loads the
        // 4-character headers and an event description that contains "null" inside "annulled".
        synchronized (ClubServer.state()) {
            find("notifications", "golfer_notification_id", 802).put("header", "RSVP");
            find("notifications", "golfer_notification_id", 803).put("header", "Poll");
            find("events", "social_event_id", 12).put("event_description", "Replaces the annulled spring dinner.");
        }
        GolferNotificationsActivity a = AppTestSupport.openMenuItem("Notifications||notifications", GolferNotificationsActivity.class);
        ListView list = (ListView) a.findViewById(R.id.golfer_notifications_listview);
        // Rows are looked up through the tag "image" rather than an id; the survey row is at 0 and
        // the event row at 1.
        assertNotNull(list.getAdapter().getView(0, null, list).findViewWithTag("image"));
        assertNotNull(list.getAdapter().getView(1, null, list).findViewWithTag("image"));
        tap(list, 1);
        assertEquals("RSVP", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** J15 from a notification row: the survey opens with its id, and stars and comment reach the server for it. */
    @Test
    public void surveyFromANotificationRowIsAnswered() throws Exception {
        GolferNotificationsActivity a = AppTestSupport.openMenuItem("Notifications||notifications", GolferNotificationsActivity.class);
        ListView list = (ListView) a.findViewById(R.id.golfer_notifications_listview);
        // Row 0 is survey 33; tapping it starts an activity instead of opening a dialog, so that
        // intent is caught and started by hand.
        tap(list, 0);
        SurveyDialogActivity survey = AppTestSupport.start(shadowOf(a).getNextStartedActivity(), SurveyDialogActivity.class);
        assertEquals("How were the course conditions today?", ((TextView) survey.findViewById(R.id.surveyText)).getText().toString());
        rateAndSend(survey, 4, "Greens were fast");
        JSONObject answered = find("golfer_surveys", "golfer_survey_id", 33);
        assertEquals(1, answered.getInt("is_completed"));
        assertEquals(4, answered.getInt("rating"));
        assertEquals("Greens were fast", answered.getString("comments"));
    }

    /** The menu action survey: without stars nothing is sent. */
    @Test
    public void surveyWithoutStarsAsksForThemAndSendsNothing() throws Exception {
        // Opened from the menu, the survey has no stars set, so send must stop at the rating
        // prompt.
        SurveyDialogActivity survey = AppTestSupport.openMenuItem("Survey||survey", SurveyDialogActivity.class);
        survey.findViewById(R.id.send_btn).performClick();
        AppTestSupport.settle();
        assertEquals("Please Rate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The check is on `survey_responses`, which stays without an entry for survey 33.
        assertEquals(null, find("survey_responses", "golfer_survey_id", 33));
    }
}
