/*
 * Exercises the member, staff and flex directory screens, each opened straight from a menu entry
 * string through AppTestSupport.openMenuItem with a member already signed in. Rows are rendered by
 * calling the adapter's getView directly, taps go through performItemClick, and the same adapter
 * is read as a SectionIndexer for the fast-scroll index. A tapped entry's detail opens in a panel
 * inside a SlidingMenu, and panelShown finds that panel by climbing from one of its views.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tordeno.android.AppTestRunner;
import com.tordeno.android.AppTestSupport;

import clubserver.ClubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AreaBDirectoryTest {
    @Before
    public void setUp() {
        // Every directory here needs a signed-in member.
        AppTestSupport.signIn();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row with no view to reuse and reads one text view from it.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Uses the adapter's own row view and item id, as a real list tap would pass them.
     */
    private static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /**
     * Climbs from the view to the SlidingMenu's direct child and reports that child's visibility.
     * The view must sit under a SlidingMenu, or the climb runs off the top of the tree and throws.
     */
    private static boolean panelShown(Activity a, int viewInPanel) {
        View panel = a.findViewById(viewInPanel);
        while (!(panel.getParent() instanceof com.jeremyfeinstein.slidingmenu.lib.SlidingMenu)) panel = (View) panel.getParent();
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the next started activity, or null if the click started none.
     */
    private static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** J12: the member directory, A to Z with custom fields, search, and the detail panel's hand-offs. */
    @Test
    public void memberDirectorySearchesAndHandsOffToCallSmsMailAndContacts() {
        // The entry's arguments name the members directory and list Handicap and Spouse as custom
        // fields.
        GolferDirectoryActivity a = AppTestSupport.openMenuItem("Member Directory||memberdirectory|members|Handicap,Spouse~x~detail",
                GolferDirectoryActivity.class);
        ListView list = (ListView) a.findViewById(R.id.directory_listview);
        // Four members in last-name order give sections F, G, P and S, and each custom value in a
        // row ends with a newline.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Robin Fairway", rowText(list, 0, R.id.contact_name));
        assertEquals("18.0\n", rowText(list, 0, R.id.contact_custom));
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        assertArrayEquals(new Object[] {"F", "G", "P", "S"}, index.getSections());

        ((EditText) a.findViewById(R.id.directory_search)).setText("Gre");
        // The search filters asynchronously, so the test waits until one row is left.
        AppTestSupport.runUntil(() -> list.getAdapter().getCount() == 1);
        // The sections stay those of the full list: the only row, Green, belongs to section 1 (G),
        // and section 1 starts at position 0.
        assertEquals(1, index.getSectionForPosition(0));
        assertEquals(0, index.getPositionForSection(1));
        tap(list, 0);
        assertTrue(panelShown(a, R.id.contact_detail_name));
        // The detail splits the name over two lines and lists each custom value on its own line.
        assertEquals("Taylor\nGreen", text(a, R.id.contact_detail_name));
        assertEquals("12.4\nJamie Green\n", text(a, R.id.contact_detail_custom));

        // Call and text use the bare digits, while the contact insert below carries the dashed
        // form.
        Intent call = clicked(a, R.id.contact_detail_phone_call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2145550101", call.getDataString());
        Intent sms = clicked(a, R.id.contact_detail_phone_text);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:2145550101", sms.getDataString());
        Intent mail = clicked(a, R.id.contact_detail_email);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {AppTestSupport.MEMBER_EMAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent contact = clicked(a, R.id.contact_detail_addcontact);
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Taylor Green", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("214-555-0101", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The first back press closes the detail panel, and only the second finishes the activity.
        a.onBackPressed();
        assertTrue(!panelShown(a, R.id.contact_detail_name) && !a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** J12 staff: titles instead of custom fields, and no SMS button. */
    @Test
    public void staffDirectoryShowsTitlesAndNoSmsButton() {
        // The staff directory uses no field list; a title fills the custom slot.
        GolferDirectoryActivity a = AppTestSupport.openMenuItem("Staff Directory||staffdirectory", GolferDirectoryActivity.class);
        ListView list = (ListView) a.findViewById(R.id.directory_listview);
        assertEquals("Morgan Ames", rowText(list, 0, R.id.contact_name));
        assertEquals("General Manager", rowText(list, 0, R.id.contact_custom));
        tap(list, 0);
        assertEquals("General Manager", text(a, R.id.contact_detail_subtext));
        assertEquals(View.VISIBLE, a.findViewById(R.id.contact_detail_phone_call).getVisibility());
        // The detail hides the SMS button for staff but keeps the call button.
        assertEquals(View.GONE, a.findViewById(R.id.contact_detail_phone_text).getVisibility());
    }

    /** J12 staff: the app sorts them by last name, then first name. */
    @Test
    public void staffDirectorySortsByLastThenFirstName() throws Exception {
        // Adds a staff record under the state lock before the screen loads, so it is in the list
        // that comes back.
        synchronized (ClubServer.state()) {
            ClubServer.state().getJSONArray("staff").put(new JSONObject().put("worker_id", 206).put("title", "Starter")
                    .put("first_name", "Alex").put("last_name", "Ames").put("department", "golf").put("on_duty", false));
        }
        ListView list = (ListView) AppTestSupport.openMenuItem("Staff Directory||staffdirectory", GolferDirectoryActivity.class)
                .findViewById(R.id.directory_listview);
        // With the same last name, first names decide the order, so Alex comes before Morgan.
        assertEquals("Alex Ames", rowText(list, 0, R.id.contact_name));
        assertEquals("Morgan Ames", rowText(list, 1, R.id.contact_name));
    }

    /** J13: the flex directory by section, the fast-scroll index in list order, and a tap's detail. */
    @Test
    public void flexDirectoryListsBySectionAndShowsTheDetail() {
        // The entry's argument names the services directory.
        FlexDirectoryActivity a = AppTestSupport.openMenuItem("Club Services||flexdirectory|services", FlexDirectoryActivity.class);
        ListView list = (ListView) a.findViewById(R.id.flex_directory_list);
        assertEquals(4, list.getAdapter().getCount());
        ViewGroup first = (ViewGroup) list.getAdapter().getView(0, null, list);
        ViewGroup second = (ViewGroup) list.getAdapter().getView(1, null, list);
        // A row's first child is its section header, shown only on the first row of each section,
        // so row 1 hides it.
        assertEquals("Dining", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, first.getChildAt(0).getVisibility());
        assertEquals(View.GONE, second.getChildAt(0).getVisibility());
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // Sections follow list order, and Golf (section 2) starts at row 3.
        assertArrayEquals(new Object[] {"Dining", "Fitness", "Golf"}, index.getSections());
        assertEquals(3, index.getPositionForSection(2));

        // Row 3 is the first Golf entry, and its detail shows the full text.
        tap(list, 3);
        assertTrue(panelShown(a, R.id.detail_title));
        assertEquals("Pro Shop", text(a, R.id.detail_title));
        assertEquals("Lessons, club fitting and apparel.", text(a, R.id.detail_full_1));

        ((EditText) a.findViewById(R.id.directory_search)).setText("Pro");
        // After filtering to Pro, the sections stay those of the full list: row 0 maps to section
        // 2 (Golf), and section 2 maps back to row 0.
        AppTestSupport.runUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(2, index.getSectionForPosition(0));
        assertEquals(0, index.getPositionForSection(2));
    }

    @Test
    public void anUnknownFlexDirectoryClosesWithANotice() {
        // A directory name the server has no entries for shows a notice and finishes the screen.
        FlexDirectoryActivity a = AppTestSupport.openMenuItem("Nowhere||flexdirectory|nowhere", FlexDirectoryActivity.class);
        assertEquals("No entries Found. New entries will appear here.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
