/*
 * Drives the golfer main screen through Robolectric against the club server that AppTestSupport
 * starts. It checks how the served config shapes the home buttons, the side menu, the background
 * and logo, group settings and first-run permission handling. A test edits a fresh copy of the
 * bundled config.json and publishes it into ClubServer's shared state with serveConfig. It then
 * reaches the main screen with openMain, which signs in, launches the welcome activity and follows
 * the intent that activity starts. Views are found by walking the window's tree for exact trimmed
 * text, and server-side effects are read by scanning the server's recorded JSON arrays while
 * holding the state lock.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.widget.GifImageView;

import clubserver.ClubServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The main screen and its side menu, built from the club's config (job J7). */
@RunWith(RobolectricTestRunner.class)
public class AreaAMainScreenTest {

    /**
     * Starts the club server before every test, because serveConfig, logged and openMain all work
     * through ClubServer.state().
     */
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    /** The club's config as the app bundles it, to change as the club would on its server. */
    static JSONObject bundledConfig() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root. Each call parses a new JSONObject, so a test's edits never reach the file or
        // another test's copy.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/config.json")), "UTF-8"));
    }

    /**
     * Writes under the same lock on the state object that logged and the other tests take. Because
     * put replaces the "config" entry, a second call in the same test swaps in a changed config,
     * as the background test does.
     */
    static void serveConfig(JSONObject config) throws Exception {
        synchronized (ClubServer.state()) {
            ClubServer.state().put("config", config);
        }
    }

    /** Signs the member in, starts the app from the launcher and follows it to the main screen. */
    static GolferMainActivity openMain(String email, String password, String... granted) {
        // Signing in before launch means the welcome screen finds a stored member and forwards to
        // the main screen instead of staying.
        AppTestSupport.signIn(email, password);
        // Only the listed permissions are granted. With none granted, the main screen asks for
        // them on start instead of building its buttons.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Uses the launcher intent the manifest declares, and setup takes the activity through
        // create, start and resume.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        AppTestSupport.settle();
        // The intent the welcome screen started is reused as is, so any extras it carries reach
        // the main activity built from it.
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        // The welcome activity is taken down before the main screen is built, so it does not stay
        // resumed alongside it.
        welcome.pause().stop().destroy();
        GolferMainActivity main = Robolectric.buildActivity(GolferMainActivity.class, next).setup().get();
        // Settles a second time, after the main screen's setup, before handing the activity back
        // to the caller.
        AppTestSupport.settle();
        return main;
    }

    static GolferMainActivity openMember(String... granted) {
        return openMain(AppTestSupport.MEMBER_EMAIL, AppTestSupport.MEMBER_PASSWORD, granted);
    }

    /** The shown text views of the window whose text, trimmed, is the given one. */
    static List<TextView> texts(View view, String text, List<TextView> found) {
        // Any text view whose trimmed text equals the title matches, whatever its visibility, so
        // entries of a closed menu are found too. Callers that care check isShown themselves.
        // Matches are collected depth-first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Recurses into every child, so nested layouts and menu panels are searched as well.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text, found);
        }
        return found;
    }

    static TextView text(android.app.Activity activity, String text) {
        List<TextView> found = texts(activity.getWindow().getDecorView(), text, new ArrayList<>());
        // Returns null when nothing matches. When a title appears more than once, it returns the
        // view reached last in the depth-first walk.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** A home button: a Button on the main screen itself (the menu has text views of the same titles). */
    static Button button(GolferMainActivity main, String title) {
        // Searches only the main layout and skips plain text views, so a menu entry with the same
        // title never passes for a home button. The first Button found wins, and the method
        // returns null if there is none.
        for (TextView v : texts(main.findViewById(R.id.activity_golfer_main_layout), title, new ArrayList<>())) {
            if (v instanceof Button) return (Button) v;
        }
        return null;
    }

    /**
     * Returns true when any object in the array stored under key has field equal to value. The
     * scan holds the state lock, so the array cannot change mid-scan.
     */
    static boolean logged(String key, String field, String value) throws Exception {
        synchronized (ClubServer.state()) {
            JSONArray a = ClubServer.state().optJSONArray(key);
            // The null check in the loop condition turns a key the server never recorded into a
            // false result.
            for (int i = 0; a != null && i < a.length(); i++) {
                if (value.equals(a.getJSONObject(i).optString(field))) return true;
            }
        }
        return false;
    }

    @Test
    public void mainScreenMenuFromRemoteConfigAnalyticsAndSignOut() throws Exception {
        // Adds a menu group, a JSON array whose first string is its heading and whose later
        // strings are title||action|argument entries. It exists only in the served config, so
        // seeing it proves the menu came from the server.
        JSONObject config = bundledConfig();
        config.getJSONObject("PacesetterMainMenuDetails").getJSONArray("default")
                .put(new JSONArray().put("News").put("Pro Shop Hours||url|https://example.com/hours"));
        serveConfig(config);
        // Location is granted up front so the screen builds at once instead of stopping at a
        // permission request.
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION);

        ViewGroup layout = (ViewGroup) main.findViewById(R.id.activity_golfer_main_layout);
        // The first child of the main layout must be the animated background view.
        assertTrue(layout.getChildAt(0) instanceof GifImageView);
        boolean logo = false;
        // The logo is found as any ImageView child without an id, not by a resource id.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            logo |= child instanceof ImageView && child.getId() == View.NO_ID;
        }
        assertTrue(logo);
        for (String title : new String[] {"Book a Tee Time", "Events", "Order Food"}) {
            assertNotNull(title, button(main, title));
        }
        assertNotNull(text(main, "Member Directory"));
        // A plain member must not get the staff menu heading.
        assertNull(text(main, "Staff"));
        // The club's server config replaced the bundled one and the menu was rebuilt from it.
        assertTrue(ApplicationPS.getInstance().isRemoteConfig);
        assertNotNull(text(main, "Pro Shop Hours"));
        // The launch and the daily app-info report must both reach the server's logs.
        assertTrue(logged("analytics", "event_name", "launches"));
        assertTrue(logged("app_info", "triggered_by", "daily_auto"));

        // Opening the menu makes Sign Out shown. A back press then closes the menu without
        // finishing the activity.
        main.findViewById(R.id.golfer_main_show_menu).performClick();
        assertTrue(text(main, "Sign Out").isShown());
        main.onBackPressed();
        assertFalse(text(main, "Sign Out").isShown());
        assertFalse(main.isFinishing());

        // Home restarts the main activity and logs a home impression.
        text(main, "Home").performClick();
        AppTestSupport.settle();
        assertTrue(logged("analytics", "event_name", "Home Impressions"));
        assertEquals(GolferMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Sign Out returns to the welcome screen with FLAG_ACTIVITY_CLEAR_TOP, finishes this
        // screen and removes the stored golfer id from the secure store.
        text(main, "Sign Out").performClick();
        AppTestSupport.settle();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
        assertNull(AreaAWelcomeTest.stored("golfer_id"));
    }

    /** A background config without a logo still loads; a later one with a logo over the video shows that logo. */
    @Test
    public void backgroundWithoutALogoLoadsAndALogoShowsOverTheVideo() throws Exception {
        JSONObject config = bundledConfig();
        // The background block asks for a video background but has no logo key, which must not
        // stop the screen from loading.
        config.put("PacesetterBackgroundConfig", new JSONObject().put("should_load", 1).put("use", "video"));
        serveConfig(config);
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mWebView).getVisibility());
        assertNull(main.logoImgView);

        // Adds a logo in the pipe-separated form the app reads, then serves the config again.
        config.getJSONObject("PacesetterBackgroundConfig").put("logo", "325|120|60|club-logo.png");
        serveConfig(config);
        // The config is fetched again directly instead of reopening the screen. The already-open
        // activity must then attach the new logo to its main layout.
        ApplicationPS.getInstance().getRemoteConfig();
        AppTestSupport.settle();
        assertEquals(main.findViewById(R.id.activity_golfer_main_layout), main.logoImgView.getParent());
    }

    /** The first group of PacesetterMenuPriority that the member holds picks the menu; [v:...] tags pick home buttons. */
    @Test
    public void staffMemberGetsTheStaffMenuAndTaggedButtons() throws Exception {
        JSONObject config = bundledConfig();
        // Appends a home button whose title carries a [v:staff] tag, so only holders of the staff
        // group should get it.
        config.getJSONObject("PacesetterHomeDetails").getJSONArray("default").put("0,0,0,1|255,255,255|[v:staff]Staff Schedule||url|https://example.com/s");
        serveConfig(config);
        // Signs in with the staff account the server holds, so the staff group picks the menu.
        GolferMainActivity main = openMain("staff@club.test", "secret3", Manifest.permission.ACCESS_FINE_LOCATION);
        assertNotNull(text(main, "Staff"));
        assertNotNull(text(main, "Staff Directory"));
        // Tee Times is missing, which shows the staff menu replaced the member menu rather than
        // adding to it.
        assertNull(text(main, "Tee Times"));
        assertNotNull(button(main, "Staff Schedule"));
    }

    @Test
    public void memberDoesNotSeeStaffTaggedEntries() throws Exception {
        JSONObject config = bundledConfig();
        config.getJSONObject("PacesetterHomeDetails").getJSONArray("default").put("0,0,0,1|255,255,255|[v:staff]Staff Schedule||url|https://example.com/s");
        // With menu permissions on, [v:...] tags also filter menu groups and their entries.
        config.put("PacesetterEnableMenuPermissions", true);
        // Replaces the whole main menu with three groups. The second group's heading is tagged for
        // staff, and the first group mixes untagged, staff-tagged and members+MAIN-tagged entries.
        config.put("PacesetterMainMenuDetails", new JSONObject().put("primary", new JSONArray()
                .put(new JSONArray().put("Club").put("Home||home").put("[v:staff]Staff Room||url|https://example.com/r").put("[v:members+MAIN]Member Lounge||url|https://example.com/l"))
                .put(new JSONArray().put("[v:staff]Staff Only").put("Schedules||url|https://example.com/s"))
                .put(new JSONArray().put("More").put("Sign Out||signout"))));
        serveConfig(config);
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(button(main, "Staff Schedule"));
        assertNotNull(text(main, "Home"));
        // Member Lounge is shown to this member, whose groups include both members and MAIN.
        assertNotNull(text(main, "Member Lounge"));
        assertNull(text(main, "Staff Room"));
        // A tagged heading hides its whole group, so even the untagged Schedules entry under it is
        // gone.
        assertNull(text(main, "Staff Only"));
        assertNull(text(main, "Schedules"));
        assertNotNull(text(main, "Sign Out"));
    }

    /** With organizations on, a member's organization block overrides the club's keys. */
    @Test
    public void organizationBlockOverridesTheHomeButtons() throws Exception {
        JSONObject config = bundledConfig();
        // With organizations on, a top-level block keyed by an organization code can override the
        // club's keys for members of that organization.
        config.put("PacesetterEnableOrganizations", true);
        config.put("LAKE", new JSONObject().put("PacesetterHomeDetails", new JSONObject()
                .put("default", new JSONArray().put("0,0,0,1|255,255,255|Boat Rental|Lake|url|https://example.com/boats"))));
        serveConfig(config);
        // The lake account belongs to the LAKE organization, so its block applies.
        GolferMainActivity main = openMain("lake@club.test", "secret4", Manifest.permission.ACCESS_FINE_LOCATION);
        assertNotNull(button(main, "Boat Rental"));
        // The club's own home buttons are gone, so the organization's list replaced them instead
        // of being added to them.
        assertNull(button(main, "Book a Tee Time"));
    }

    /** A member group whose settings block is empty adds no settings; the club's defaults still hold. */
    @Test
    public void emptyGroupSettingsKeepTheDefaults() throws Exception {
        JSONObject config = bundledConfig();
        // Gives the members group an empty settings object.
        config.getJSONObject("PacesetterGroupConfig").put("members", new JSONObject());
        serveConfig(config);
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION);
        // The group contributes zero settings, yet the club default for payment_types still comes
        // through.
        assertEquals(0, ApplicationPS.getInstance().getSettingsArray("members", 0).length);
        assertEquals("credit", Common.getSettings(main).getString("payment_types"));
    }

    /** On a first run the main screen asks for its permissions and builds itself once they are answered. */
    @Test
    public void firstRunAsksForPermissionsThenBuildsTheScreen() throws Exception {
        // No permissions are granted, so the screen must ask before building itself.
        GolferMainActivity main = openMember();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request carries the code the main screen uses for its first-run permissions, and no
        // home button exists yet.
        assertEquals(1001, request.requestCode);
        assertNull(button(main, "Book a Tee Time"));

        // Answers the request with location granted and every other requested permission denied,
        // in the request's own order.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean location = request.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            results[i] = location ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivers the answers directly, as the system would after the member responds.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppTestSupport.settle();

        assertNotNull(button(main, "Book a Tee Time"));
        assertNotNull(text(main, "Member Directory"));
        // Granting location turns on the passive opt-in preference and sends a permission-change
        // app-info report.
        assertTrue(main.getSharedPreferences("mypreferences", 0).getBoolean("passive_opt_in", false));
        assertTrue(logged("app_info", "triggered_by", "permission_change"));
    }

    /** A member whose top group has no settings of its own keeps the club's default settings. */
    @Test
    public void groupWithoutSettingsKeepsTheDefaultSettings() throws Exception {
        JSONObject config = bundledConfig();
        // Removing the members group entirely must also fall back to the club's default settings.
        config.getJSONObject("PacesetterGroupConfig").remove("members");
        serveConfig(config);
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("credit", Common.getSettings(main).getString("payment_types"));
    }
}
