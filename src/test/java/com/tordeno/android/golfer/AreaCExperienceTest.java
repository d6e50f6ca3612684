/*
 * Tests the experience picker, which lists the club's organizations and lets the member call one,
 * get directions, or launch it. Launching switches the app's client name, organization code and
 * golfer groups, and rebuilds the side menu; "Exit Experience" switches them back. Tests open the
 * main screen at a fixed position using helpers from `AreaCRoundTest`, open the picker from its
 * menu entry, and press buttons in a row's expanded part through `rowButton`. They then read the
 * app's shared state on `ApplicationPS`.
 */
package com.tordeno.android.golfer;

import static com.tordeno.android.golfer.AreaCRoundTest.openMain;
import static com.tordeno.android.golfer.AreaCRoundTest.tapMenu;
import static com.tordeno.android.golfer.AreaCRoundTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.location.ApplicationPS;

import clubserver.ClubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Experiences: the organizations, call, directions, launch one and exit back (J20). */
@RunWith(RobolectricTestRunner.class)
public class AreaCExperienceTest {

    /**
     * The server is started without signing in; any sign-in is left to the imported `openMain`
     * helper.
     */
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    /** The side menu with the screen it slides over (the stand-in wraps the content view). */
    static View menuOf(GolferMainActivity main) {
        // The first child of the content frame is compared by identity, so `assertNotSame` shows
        // that the menu was rebuilt.
        return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ExperiencePickerActivity openPicker(GolferMainActivity main) {
        // The picker is built from the intent that tapping the "Experiences" menu entry produced.
        ExperiencePickerActivity picker = Robolectric.buildActivity(ExperiencePickerActivity.class, tapMenu(main, "Experiences")).setup().get();
        AppTestSupport.settle();
        return picker;
    }

    /** Taps the row, then the button of that title in its expanded part. */
    static View rowButton(ExperiencePickerActivity picker, int position, String title) {
        ListView list = (ListView) picker.findViewById(R.id.experience_listview);
        shadowOf(list).performItemClick(position);
        // `getChildAt` counts only visible rows, so the first visible position is subtracted to
        // reach the tapped row.
        View expanded = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.experience_expanded_layout);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        // Every child of the expanded part is read as a `TextView`; the result is null when no
        // button has that title.
        for (int i = 0; i < ((ViewGroup) expanded).getChildCount(); i++) {
            View b = ((ViewGroup) expanded).getChildAt(i);
            if (title.equals(((android.widget.TextView) b).getText().toString())) return b;
        }
        return null;
    }

    /**
     * Falls back to the `client_name` resource when the config has no `ClientName`.
     */
    static String clientName() {
        return ApplicationPS.getInstance().getStringJ("ClientName", R.string.client_name);
    }

    @Test
    public void callDirectionsLaunchAndExit() {
        GolferMainActivity main = openMain(32.95, -96.80);
        ExperiencePickerActivity picker = openPicker(main);
        ListView list = (ListView) picker.findViewById(R.id.experience_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lakeside Club", text(picker, "Lakeside Club").getText().toString());

        // Row 1 is "Lakeside Club"; its buttons are found by their titles.
        rowButton(picker, 1, "Call").performClick();
        Intent call = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5559876543", call.getDataString());
        rowButton(picker, 1, "Directions").performClick();
        // The address is URL-encoded in the maps link: each space becomes %20 and the comma %2C.
        assertEquals("http://maps.google.com/maps?daddr=1%20Shore%20Dr%2C%20Rockwall%2C%20TX", shadowOf(picker).getNextStartedActivity().getDataString());

        // The menu view from before the launch, compared below to show that launching and exiting
        // each rebuild the menu.
        View before = menuOf(main);
        rowButton(picker, 1, "Launch").performClick();
        AppTestSupport.settle();
        assertTrue(picker.isFinishing());
        assertEquals("Lakeside Club", clientName());
        assertEquals("LAKE", ApplicationPS.getInstance().currentOrganizationCode);
        assertEquals("|LAKE|members|", ApplicationPS.getInstance().currentGolferGroups);
        View during = menuOf(main);
        assertNotSame(before, during);

        text(main, "Exit Experience").performClick();
        AppTestSupport.settle();
        assertNull(ApplicationPS.getInstance().experienceConfig);
        assertEquals("Demo Club", clientName());
        assertEquals("MAIN", ApplicationPS.getInstance().currentOrganizationCode);
        assertEquals("|MAIN|members|", ApplicationPS.getInstance().currentGolferGroups);
        assertNotSame(during, menuOf(main));
    }

    /** A picture that does not load leaves its row blank, and a recycled row keeps the picture it is bound to. */
    @Test
    public void missingPictureAndRecycledRow() throws Exception {
        synchronized (ClubServer.state()) {
            org.json.JSONArray organizations = ClubServer.state().getJSONArray("organizations");
            // Copies organization 1 under a new code "GONE" with an image path that does not load,
            // giving a third row.
            organizations.put(new org.json.JSONObject(organizations.getJSONObject(1).toString()).put("organization_code", "GONE")
                    .put("experience_image", "/files/gone.png"));
        }
        ListView list = (ListView) openPicker(openMain(32.95, -96.80)).findViewById(R.id.experience_listview);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        // The same row view, first bound to the "GONE" row, is rebound to position 0; after
        // settling it must show position 0's bitmap, not be cleared by the failed load.
        list.getAdapter().getView(0, row, list);
        AppTestSupport.settle();
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.experience_image)).getDrawable()).getBitmap());
    }

    /** A second experience launched over the first: exiting still gives the member's own groups back. */
    @Test
    public void exitAfterTwoExperiencesRestoresTheMembersGroups() {
        GolferMainActivity main = openMain(32.95, -96.80);
        rowButton(openPicker(main), 1, "Launch").performClick();
        AppTestSupport.settle();
        // Launching row 0 over the first experience leaves the member's own groups and "Demo Club"
        // name in place, as the next asserts show.
        rowButton(openPicker(main), 0, "Launch").performClick();
        AppTestSupport.settle();
        assertEquals("|MAIN|members|", ApplicationPS.getInstance().currentGolferGroups);
        assertEquals("Demo Club", clientName());

        rowButton(openPicker(main), 1, "Launch").performClick();
        AppTestSupport.settle();
        // Exiting after another launch must still restore "MAIN" and the member's own groups, not
        // the ones seen in between.
        text(main, "Exit Experience").performClick();
        AppTestSupport.settle();
        assertEquals("MAIN", ApplicationPS.getInstance().currentOrganizationCode);
        assertEquals("|MAIN|members|", ApplicationPS.getInstance().currentGolferGroups);
    }
}
