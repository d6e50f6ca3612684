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
import android.widget.ListView;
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
        AppTestSupport.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    }

    /** A GPS fix as the phone reports it. */
    static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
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
        for (String provider : locations().getAllProviders()) shadowOf(locations()).setLastKnownLocation(provider, fix(lat, lng, 5));
        GolferMainActivity main = Robolectric.buildActivity(GolferMainActivity.class).setup().get();
        AppTestSupport.settle();
        return main;
    }

    /** The last shown text view of the window with that text. */
    static TextView text(android.app.Activity activity, String text) {
        java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        TextView found = null;
        while (!todo.isEmpty()) {
            android.view.View v = todo.poll();
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) found = (TextView) v;
            for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** Taps the side-menu entry of that title and returns what it starts. */
    static Intent tapMenu(android.app.Activity activity, String title) {
        text(activity, title).performClick();
        AppTestSupport.settle();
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
        assertEquals("Blue", tees.getSelectedItem().toString());

        CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView course = (CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView) profile.findViewById(R.id.round_profile_course);
        course.requestFocus();
        course.setText("pine");
        AppTestSupport.runUntil(() -> course.getAdapter().getCount() == 1);
        course.performClick();
        AppTestSupport.runUntil(() -> course.isPopupShowing());
        assertEquals("Pine Hill Golf Links", course.getAdapter().getItem(0));
        course.setListSelection(0);
        course.performCompletion();
        AppTestSupport.settle();
        assertEquals("Pine Hill Golf Links", course.getHint().toString());
        assertEquals("Gold", tees.getSelectedItem().toString());

        text(profile, "Start Round").performClick();
        assertEquals("Please enter your cart number, or 0 if walking", ShadowToast.getTextOfLatestToast());
        ((EditText) profile.findViewById(R.id.round_profile_cart_number)).setText("7");
        ((EditText) profile.findViewById(R.id.round_profile_start_hole)).setText("10");
        text(profile, "Start Round").performClick();
        AppTestSupport.settle();

        Intent round = shadowOf(profile).getNextStartedActivity();
        assertEquals(RoundExperienceActivity.class.getName(), round.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertEquals("2", round.getStringExtra("course_id"));
        assertEquals("10", round.getStringExtra("start_hole_number"));
        assertFalse(round.getBooleanExtra("is_pacesetter_course", true));
        synchronized (ClubServer.state()) {
            JSONObject saved = AreaCRoundTest.round(round.getIntExtra("round_id", -1));
            assertEquals(21, saved.getInt("course_tee_id"));
            assertEquals("7", saved.getString("cart_number"));
        }
        RoundExperienceActivity play = Robolectric.buildActivity(RoundExperienceActivity.class, round).setup().get();
        AppTestSupport.settle();
        assertEquals("Hole #10\n370 yards", ((TextView) play.findViewById(R.id.round_experience_hole_number_and_yardage)).getText().toString());
    }

    static JSONObject round(int id) throws Exception {
        org.json.JSONArray rounds = ClubServer.state().getJSONArray("rounds");
        for (int i = 0; i < rounds.length(); i++) {
            if (rounds.getJSONObject(i).getInt("id") == id) return rounds.getJSONObject(i);
        }
        return null;
    }
}
