/*
 * Drives the member's round from end to end through the real screens, checking the club server's
 * stored data after each step. A member is signed in with a faked GPS position and lands on the
 * main screen. The side menu opens the round profile, which starts the round screen, and later
 * location fixes drive pace, weather and food reminders. Most helpers here are static, and the
 * statistics test reuses them. The app writes to ClubServer.state() from another thread, so every
 * read of it here holds that object's lock. round() itself takes no lock, so its callers must.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.widget.CoursesAutoCompleteAdapter;

import clubserver.ClubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starting a round from the side menu (J17) and playing it (J18). */
@RunWith(RobolectricTestRunner.class)
public class AreaCRoundTest {

    @Before
    public void setUp() {
        // Every test relies on the server's seeded data, such as Demo Club as the home course and
        // Pine Hill Golf Links nearby, so the server starts before each test.
        AppTestSupport.startServer();
    }

    /** A GPS fix as the phone reports it. */
    static Location fix(double lat, double lng, float accuracy) {
        // Accuracy is in metres. Callers pass 5 for a good fix and 50 for one the round screen
        // must ignore.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp are set, so that code comparing
        // the fix with either clock sees a current fix.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** The member signed in, with location granted and the phone at the given place, on the main screen. */
    static GolferMainActivity openMain(double lat, double lng) {
        AppTestSupport.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every provider gets the same last known position, so the main screen finds the place
        // whichever provider it asks.
        for (String provider : locations().getAllProviders()) shadowOf(locations()).setLastKnownLocation(provider, fix(lat, lng, 5));
        GolferMainActivity main = Robolectric.buildActivity(GolferMainActivity.class).setup().get();
        // Lets the startup work and server calls the main screen started finish before the test
        // looks at it.
        AppTestSupport.settle();
        return main;
    }

    /** The last shown text view of the window with that text. */
    static TextView text(android.app.Activity activity, String text) {
        // Breadth-first walk over the whole view tree from the decor view.
        java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        TextView found = null;
        while (!todo.isEmpty()) {
            android.view.View v = todo.poll();
            // Later matches overwrite earlier ones, so the match found last in breadth-first order
            // wins. It returns null when nothing matches. Text is trimmed first, so " Start Round
            // " matches "Start Round".
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) found = (TextView) v;
            // The loop condition stops at once for views that are not groups, so only groups add
            // children.
            for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** Taps the side-menu entry of that title and returns what it starts. */
    static Intent tapMenu(android.app.Activity activity, String title) {
        text(activity, title).performClick();
        AppTestSupport.settle();
        // Returns the intent the tap started, or null if it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startRoundAtACourseFoundNearby() throws Exception {
        GolferMainActivity main = openMain(33.0, -96.72);
        Intent start = tapMenu(main, "Start Round");
        assertEquals(RoundProfileActivity.class.getName(), start.getComponent().getClassName());
        RoundProfileActivity profile = Robolectric.buildActivity(RoundProfileActivity.class, start).setup().get();
        AppTestSupport.settle();
        Spinner tees = (Spinner) profile.findViewById(R.id.round_profile_tee_box);
        // With the phone near course 2 and no course picked yet, the tee box spinner already holds
        // Blue.
        assertEquals("Blue", tees.getSelectedItem().toString());

        CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView course = (CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView) profile.findViewById(R.id.round_profile_course);
        // The field is focused first, because its suggestion popup only shows on a focused field.
        course.requestFocus();
        course.setText("pine");
        // Typing "pine" filters the adapter down to the single nearby course. The test waits until
        // it holds exactly one.
        AppTestSupport.runUntil(() -> course.getAdapter().getCount() == 1);
        course.performClick();
        AppTestSupport.runUntil(() -> course.isPopupShowing());
        assertEquals("Pine Hill Golf Links", course.getAdapter().getItem(0));
        course.setListSelection(0);
        // Completing with entry 0 picks Pine Hill. The field then shows the course as its hint,
        // and the tee box reloads for that course, so it moves from Blue to Gold.
        course.performCompletion();
        AppTestSupport.settle();
        assertEquals("Pine Hill Golf Links", course.getHint().toString());
        assertEquals("Gold", tees.getSelectedItem().toString());

        text(profile, "Start Round").performClick();
        // The first tap has no cart number, so it is refused with a toast and nothing starts.
        assertEquals("Please enter your cart number, or 0 if walking", ShadowToast.getTextOfLatestToast());
        ((EditText) profile.findViewById(R.id.round_profile_cart_number)).setText("7");
        ((EditText) profile.findViewById(R.id.round_profile_start_hole)).setText("10");
        text(profile, "Start Round").performClick();
        AppTestSupport.settle();

        Intent round = shadowOf(profile).getNextStartedActivity();
        assertEquals(RoundExperienceActivity.class.getName(), round.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        // Course 2 is Pine Hill. The start hole typed as "10" travels through the intent as a
        // string.
        assertEquals("2", round.getStringExtra("course_id"));
        assertEquals("10", round.getStringExtra("start_hole_number"));
        assertFalse(round.getBooleanExtra("is_pacesetter_course", true));
        // The round was written on the server thread, so it is read under the state lock.
        synchronized (ClubServer.state()) {
            JSONObject saved = AreaCRoundTest.round(round.getIntExtra("round_id", -1));
            // Tee 21 is the Gold tee chosen above. Cart "7" is kept as a string.
            assertEquals(21, saved.getInt("course_tee_id"));
            assertEquals("7", saved.getString("cart_number"));
        }
        RoundExperienceActivity play = Robolectric.buildActivity(RoundExperienceActivity.class, round).setup().get();
        AppTestSupport.settle();
        // Starting on hole 10 puts that hole first on the round screen.
        assertEquals("Hole #10\n370 yards", ((TextView) play.findViewById(R.id.round_experience_hole_number_and_yardage)).getText().toString());
    }

    /** Course suggestions before and after the first fix, with typed text filtered off the UI thread as the platform does. */
    @Test
    public void courseSuggestionsBeforeAndAfterTheFirstFix() throws Exception {
        GolferMainActivity main = openMain(33.0, -96.72);
        // Clearing every provider's last known position means the profile screen opens with no fix
        // at all.
        for (String provider : locations().getAllProviders()) shadowOf(locations()).setLastKnownLocation(provider, null);
        RoundProfileActivity profile = Robolectric.buildActivity(RoundProfileActivity.class, tapMenu(main, "Start Round")).setup().get();
        AppTestSupport.settle();
        CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView course = (CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView) profile.findViewById(R.id.round_profile_course);
        course.requestFocus();
        // Focus leaves the field and comes back. Regaining focus alone has to reopen the
        // suggestions.
        profile.findViewById(R.id.round_profile_cart_number).requestFocus();
        course.requestFocus();
        assertTrue("focused again, the field shows its suggestions", course.isPopupShowing());
        // Gives the main looper 100 ms so anything the focus change posted runs before filtering.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        android.widget.Filter filter = ((CoursesAutoCompleteAdapter) course.getAdapter()).getFilter();
        // The result is discarded. The call must not throw on the worker thread, which it would if
        // filtering touched a view.
        filterOffUiThread(filter, "pine"); // no fix yet: the home courses, and no view touched off the UI thread

        // A coarser network fix, accuracy 20 m, is the first position the screen receives.
        Location network = fix(33.0, -96.72, 20);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(locations()).simulateLocation(network);
        AppTestSupport.settle();
        Object found = filterOffUiThread(filter, "pine");
        // Filtering alone does not change the adapter. The home course stays first until the
        // results are published.
        assertEquals("shown until the results are published", "Demo Club", course.getAdapter().getItem(0));
        // publishResults is called reflectively on the test's UI thread with the worker's result,
        // as the platform would after filtering.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, "pine"),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), found));
        assertEquals("Pine Hill Golf Links", course.getAdapter().getItem(0));
    }

    /** The platform's filter thread (Robolectric's stand-in filters on the UI thread): the text is filtered off the UI thread. */
    static Object filterOffUiThread(android.widget.Filter filter, String text) throws Exception {
        // performFiltering is protected, so it is reached through reflection. It runs on a new
        // thread, as the platform's filter thread would.
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(filter,
                "performFiltering", org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, text)));
        new Thread(task).start();
        // get() blocks until the worker finishes. A failure there comes back wrapped in an
        // ExecutionException, so the test fails. The result is the Filter.FilterResults, typed as
        // Object.
        return task.get();
    }

    /** The first tee of the home course (Demo Club, course 1). */
    static final double TEE_LAT = 32.952, TEE_LNG = -96.802;

    /** Starts a round at the home course from the side menu, as the member would, and opens the round screen. */
    static ActivityController<RoundExperienceActivity> playAtHome() {
        // The phone starts on the first tee of the home course, so the profile defaults to Demo
        // Club.
        GolferMainActivity main = openMain(TEE_LAT, TEE_LNG);
        RoundProfileActivity profile = Robolectric.buildActivity(RoundProfileActivity.class, tapMenu(main, "Start Round")).setup().get();
        AppTestSupport.settle();
        ((EditText) profile.findViewById(R.id.round_profile_cart_number)).setText("12");
        // Only the cart number is filled in. The start hole stays at its default, and the round
        // opens on Hole #1.
        text(profile, "Start Round").performClick();
        AppTestSupport.settle();
        // The controller is returned, not the activity, so tests can deliver new intents or run
        // the lifecycle down.
        ActivityController<RoundExperienceActivity> play = Robolectric.buildActivity(RoundExperienceActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        AppTestSupport.settle();
        return play;
    }

    static String shown(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone reports a fix (the minute's high-accuracy restart comes first). */
    static void moveTo(RoundExperienceActivity play, double lat, double lng) {
        // Monitoring is restarted before each fix, as the screen's periodic restart does, so a fix
        // always has a listener to reach.
        play.startMonitoringLocation();
        shadowOf(locations()).simulateLocation(fix(lat, lng, 5));
        AppTestSupport.settle();
    }

    /** Green of hole n (1..18) of the home course, from the server's course data. */
    static double[] spot(int hole, String where) throws Exception {
        // Course 0 in the server's list is the home course. Holes are 1-based, so hole 5 is array
        // index 4. The where argument is a key prefix such as "tee" or "green", giving keys like
        // "green_latitude".
        synchronized (ClubServer.state()) {
            org.json.JSONArray courses = ClubServer.state().getJSONArray("courses");
            JSONObject h = courses.getJSONObject(0).getJSONArray("holes").getJSONObject(hole - 1);
            return new double[] {h.getDouble(where + "_latitude"), h.getDouble(where + "_longitude")};
        }
    }

    @Test
    public void scorecardIsSavedAndEndingTheRoundShowsItsStatistics() throws Exception {
        ActivityController<RoundExperienceActivity> controller = playAtHome();
        RoundExperienceActivity play = controller.get();
        int roundId = play.getRoundID();
        // Notification 10 is the weather notification, which the round screen posts when it opens.
        assertEquals("74 degrees", shown(play, R.id.round_experience_temperature));
        assertNotNull(shadowOf(play.getSystemService(android.app.NotificationManager.class)).getNotification(10));

        text(play, "Scorecard").performClick();
        // The scorecard opens on the first hole with its score preset to 4.
        assertEquals("Hole #1\n238 yards", shown(play, R.id.round_experience_hole_number_and_yardage));
        assertEquals("Score: 4", shown(play, R.id.round_experience_score));
        play.findViewById(R.id.round_experience_plus_putts).performClick();
        // Adding a putt also adds a stroke, so Putts 3 goes with Score 5.
        assertEquals("Putts: 3", shown(play, R.id.round_experience_putts));
        assertEquals("Score: 5", shown(play, R.id.round_experience_score));
        // One more stroke brings hole 1 to 6, which the running total on hole 2 then shows.
        play.findViewById(R.id.round_experience_plus_score).performClick();
        play.findViewById(R.id.round_experience_fairway_hit_button).performClick();
        assertTrue(play.findViewById(R.id.round_experience_fairway_hit_button).isSelected());
        play.findViewById(R.id.round_experience_next_button).performClick();
        assertEquals("Hole #2\n410 yards", shown(play, R.id.round_experience_hole_number_and_yardage));
        assertEquals("Score thru #1: 6", shown(play, R.id.round_experience_score_through));
        // Hole 2 starts at 4, so one minus leaves 3. The server check below expects that value.
        play.findViewById(R.id.round_experience_minus_score).performClick();

        text(play, "End Round").performClick();
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        // Five seconds of looper time let delayed work after ending the round run before the next
        // started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Intent back = shadowOf(play).getNextStartedActivity();
        assertEquals(GolferMainActivity.class.getName(), back.getComponent().getClassName());
        // The main screen gets the ended round's id, so it can open that round's statistics.
        assertEquals(roundId, back.getIntExtra("round_id", -1));
        synchronized (ClubServer.state()) {
            JSONObject saved = round(roundId);
            assertEquals(0, saved.getInt("is_active"));
            assertFalse(saved.isNull("finished_at"));
            JSONObject first = saved.getJSONArray("holes").getJSONObject(0);
            assertEquals(6, first.getInt("score"));
            assertEquals(3, first.getInt("putts"));
            // A selected fairway button is stored as "h".
            assertEquals("h", first.getString("fairway_hit"));
            assertEquals(3, saved.getJSONArray("holes").getJSONObject(1).getInt("score"));
        }

        ActivityController<GolferMainActivity> main = Robolectric.buildActivity(GolferMainActivity.class).setup();
        AppTestSupport.settle();
        // Delivering the returned intent to a fresh main screen makes it open the statistics
        // display for that round.
        main.newIntent(back);
        Intent stats = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GolferStatisticsDisplayActivity.class.getName(), stats.getComponent().getClassName());
        GolferStatisticsDisplayActivity display = Robolectric.buildActivity(GolferStatisticsDisplayActivity.class, stats).setup().get();
        AppTestSupport.settle();
        assertEquals("Demo Club", shown(display, R.id.golfer_statistics_display_title));
        assertEquals("Round from Just now", shown(display, R.id.golfer_statistics_display_subtitle));
        // Only hole 1's fairway was recorded, and it was hit, so driving accuracy is 100%.
        assertEquals("100%", shown(display, R.id.golfer_statistics_display_driving_accuracy_hit));
    }

    /** Tee and green reports send the pace; the pace, the weather along the round and the F&B reminder show. */
    @Test
    public void paceFromTeesAndGreensAndTheFoodReminder() throws Exception {
        ActivityController<RoundExperienceActivity> controller = playAtHome();
        RoundExperienceActivity play = controller.get();
        int roundId = play.getRoundID();
        android.app.NotificationManager notes = play.getSystemService(android.app.NotificationManager.class);

        moveTo(play, TEE_LAT, TEE_LNG);
        // The first fix on the first tee sends a tee pace point. Being exactly on schedule reads
        // 0:00.
        assertEquals("0:00 ahead", shown(play, R.id.round_experience_pace));
        // The weather notification's remote views are inflated to read their slots. Hole #1 is in
        // the first slot and #18 in the third, which must be visible.
        android.view.View weather = shadowOf(notes).getNotification(10).contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("#1", ((TextView) weather.findViewById(R.id.notification_weather_hole_1)).getText().toString());
        assertEquals("#18", ((TextView) weather.findViewById(R.id.notification_weather_hole_3)).getText().toString());
        assertEquals(android.view.View.VISIBLE, weather.findViewById(R.id.notification_weather_hole_3).getVisibility());
        double[] tee5 = spot(5, "tee");
        synchronized (ClubServer.state()) {
            JSONObject saved = round(roundId);
            assertEquals(1, saved.getJSONArray("pace_points").getJSONObject(0).getInt("is_tee"));
            // The round's start is moved to 3600 before the first tee report's timestamp. Reaching
            // tee 5 then reads as behind.
            saved.put("started_at", saved.getJSONArray("pace_points").getJSONObject(0).getLong("created_at") - 3600);
        }
        moveTo(play, tee5[0], tee5[1]);
        // The last digit is left open because seconds pass while the test runs.
        assertTrue(shown(play, R.id.round_experience_pace).matches("4:0\\d behind"));

        double[] green8 = spot(8, "green");
        moveTo(play, green8[0], green8[1]);
        // Reaching the 8th green posts notification 2, the reminder to order from the Grill.
        android.app.Notification reminder = shadowOf(notes).getNotification(2);
        assertEquals("Place your order now for the Grill", shadowOf(reminder).getContentText().toString());
        synchronized (ClubServer.state()) {
            // The first golfer is given a card token before the reminder is followed. Following it
            // then leads to the menu.
            ClubServer.state().getJSONArray("golfers").getJSONObject(0).put("stripe_token", "tok_member_card");
        }
        // The reminder's content intent is delivered back to the round screen as a new intent. The
        // screen then starts the F&B menu for the grill, tagged with the round.
        controller.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        AppTestSupport.settle();
        Intent order = shadowOf(play).getNextStartedActivity();
        assertEquals(FBMenuActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("grill", order.getStringExtra("menu_code"));
        assertEquals(roundId, order.getIntExtra("round_id", -1));
    }

    static org.json.JSONArray pacePoints(int roundId) throws Exception {
        synchronized (ClubServer.state()) {
            // The array is copied through its JSON text while the lock is held, so callers read a
            // snapshot after releasing the lock.
            return new org.json.JSONArray(round(roundId).getJSONArray("pace_points").toString());
        }
    }

    /** Zones: a rough fix is ignored, leaving the first tee starts the round, between zones a plain update, the last green asks to end. */
    @Test
    public void zonesOfTheRound() throws Exception {
        RoundExperienceActivity play = playAtHome().get();
        int roundId = play.getRoundID();
        play.startMonitoringLocation();
        // A 50 m fix is too rough and is ignored, so no pace point is stored.
        shadowOf(locations()).simulateLocation(fix(TEE_LAT, TEE_LNG, 50));
        AppTestSupport.settle();
        assertEquals(0, pacePoints(roundId).length());

        moveTo(play, TEE_LAT, TEE_LNG);
        // A good fix on the first tee and then one just off it counts as leaving the tee, which
        // sets the round's start time.
        moveTo(play, 32.9525, -96.803);
        synchronized (ClubServer.state()) {
            assertFalse(round(roundId).isNull("started_at"));
        }
        moveTo(play, 32.9527, -96.8033);
        // Index 1 is the point after the first tee's point. It is neither a tee nor a green point,
        // and it stays on hole 1.
        JSONObject plain = pacePoints(roundId).getJSONObject(1);
        assertEquals(0, plain.getInt("is_tee") + plain.getInt("is_green"));
        assertEquals(1, plain.getInt("number"));

        // Passing tees 6, 11 and 16 moves the round forward to the late holes, so the 18th green
        // is the next zone.
        for (int hole : new int[] {6, 11, 16}) {
            double[] tee = spot(hole, "tee");
            moveTo(play, tee[0], tee[1]);
        }
        double[] green18 = spot(18, "green");
        moveTo(play, green18[0], green18[1]);
        JSONObject last = pacePoints(roundId).getJSONObject(pacePoints(roundId).length() - 1);
        assertEquals(18, last.getInt("number"));
        assertEquals(1, last.getInt("is_green"));
        // Reaching the last green stores a green point for hole 18 and asks whether to end the
        // round.
        assertEquals("End Round?", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Turning GPS off while the round is followed makes the pace read Unavailable.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppTestSupport.settle();
        assertEquals("Unavailable", shown(play, R.id.round_experience_pace));
    }

    /** With pacing off the scorecard is the whole round screen, and the phone's position is not followed. */
    @Test
    public void withoutPacingTheScorecardIsTheScreen() throws Exception {
        // The bundled config is read from the source tree, with the path relative to the module
        // directory. It is changed and handed to the server, which the app fetches it from.
        JSONObject config = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/raw/config.json")), "UTF-8"));
        config.put("IsPOPEnabled", false);
        // Pacing is turned off both at the top level and for the members group. In the group it is
        // the string "false".
        config.getJSONObject("PacesetterGroupConfig").getJSONObject("members").put("IsPOPEnabled", "false");
        synchronized (ClubServer.state()) {
            ClubServer.state().put("config", config);
        }
        RoundExperienceActivity play = playAtHome().get();
        // With pacing off the pace view does not exist at all, and no GPS updates are requested.
        assertEquals(null, play.findViewById(R.id.round_experience_pace));
        assertEquals("Hole #1\n238 yards", shown(play, R.id.round_experience_hole_number_and_yardage));
        assertTrue(shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** The round screen closed without ending the round stops following the phone. */
    @Test
    public void closedRoundScreenStopsItsLocationUpdates() {
        ActivityController<RoundExperienceActivity> controller = playAtHome();
        assertFalse(shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Running the lifecycle down to destroy must remove every GPS request the screen made.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** End Round confirmed from two prompts while the shown hole is still being sent: the round ends. */
    @Test
    public void endRoundConfirmedTwice() throws Exception {
        RoundExperienceActivity play = playAtHome().get();
        android.app.AlertDialog[] prompts = new android.app.AlertDialog[2];
        // Both prompts are opened before either is answered, so two confirmations of End Round
        // race.
        for (int i = 0; i < 2; i++) {
            text(play, "End Round").performClick();
            prompts[i] = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        // Answering yes on both must still leave the round ended and not fail the second time.
        for (android.app.AlertDialog prompt : prompts) prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        synchronized (ClubServer.state()) {
            assertEquals(0, round(play.getRoundID()).getInt("is_active"));
        }
    }

    static JSONObject round(int id) throws Exception {
        // Linear search by id. It returns null when no round has that id. It reads shared state
        // without locking, and each caller here holds the ClubServer.state() lock around it.
        org.json.JSONArray rounds = ClubServer.state().getJSONArray("rounds");
        for (int i = 0; i < rounds.length(); i++) {
            if (rounds.getJSONObject(i).getInt("id") == id) return rounds.getJSONObject(i);
        }
        return null;
    }
}
