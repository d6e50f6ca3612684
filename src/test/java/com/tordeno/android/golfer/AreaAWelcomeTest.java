/*
 * Covers the launcher's welcome screen, sign-in by email and password, sign-in through a shared
 * link, and password reset, all against the club server. The welcome screen's parts are pages of a
 * ViewFlipper, and page reads the displayed index: 1 for the login page and 2 for the reset page.
 * Results are checked in three places: the secure store read by stored, the next started activity,
 * and the server's recorded arrays read by log and logged.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.robolectric.RuntimeEnvironment;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.util.WebRequest;

import clubserver.ClubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Welcome screen, sign-in by password and by link, password reset (jobs J1-J4). */
@RunWith(RobolectricTestRunner.class)
public class AreaAWelcomeTest {

    @Before
    public void setUp() {
        // Starts the club server that answers sign-in, link and reset requests.
        AppTestSupport.startServer();
    }

    /** The launcher activity as the manifest names it, started the way the launcher starts it. */
    static WelcomeActivity launch() {
        // Takes the launch intent from the package manager and first asserts that the manifest's
        // launcher is WelcomeActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        AppTestSupport.settle();
        return activity;
    }

    static String stored(String key) {
        // Opens the secure store by the name and key string the tests share. A key that was never
        // written reads as null, which the signed-out checks rely on.
        return new SecurePreferences(RuntimeEnvironment.getApplication(), "secure-preferences", "SECURE_PREFERENCES_KEY", true).getString(key);
    }

    static int page(WelcomeActivity activity) {
        // The index of the welcome page now on screen.
        return ((ViewFlipper) activity.findViewById(R.id.view_flipper_welcome)).getDisplayedChild();
    }

    static void type(WelcomeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(WelcomeActivity activity, int id) {
        // Settles after each click so the request it starts has finished before the next
        // assertion.
        activity.findViewById(id).performClick();
        AppTestSupport.settle();
    }

    /**
     * Returns a copy made by round-tripping through toString, so callers can walk it outside the
     * lock while the server keeps writing. A missing array gives an empty one.
     */
    static JSONArray log(String key) throws Exception {
        synchronized (ClubServer.state()) {
            JSONArray a = ClubServer.state().optJSONArray(key);
            return a == null ? new JSONArray() : new JSONArray(a.toString());
        }
    }

    /**
     * Compares golfer ids as strings, so an id stored as the number 1001 or the string "1001" both
     * match String.valueOf(1001).
     */
    static boolean logged(String key, String field, Object golferId, String value) throws Exception {
        JSONArray a = log(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (String.valueOf(golferId).equals(o.optString("golfer_id")) && value.equals(o.optString(field))) return true;
        }
        return false;
    }

    @Test
    public void launcherShowsTheWelcomeButtonsOfTheBundledConfig() {
        WelcomeActivity activity = launch();
        Button createAccount = (Button) activity.findViewById(R.id.create_account);
        Button signIn = (Button) activity.findViewById(R.id.sign_in);
        assertEquals("Create Account", createAccount.getText().toString());
        assertEquals("Sign In", signIn.getText().toString());
        assertTrue(createAccount.isShown() && signIn.isShown());
        // J1: signed out, the welcome screen stays.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedInMemberGoesOnToTheMainScreen() {
        // Signing in before launch makes the welcome screen finish at once and forward to the main
        // screen.
        AppTestSupport.signIn();
        WelcomeActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals(GolferMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        WelcomeActivity activity = launch();
        click(activity, R.id.sign_in);
        // Sign In moves to page 1, titled with the club name from the bundled config.
        assertEquals(1, page(activity));
        assertEquals("Demo Club", ((android.widget.TextView) activity.findViewById(R.id.welcome_login_title)).getText().toString());
        type(activity, R.id.welcome_login_email, AppTestSupport.MEMBER_EMAIL);
        type(activity, R.id.welcome_login_password, AppTestSupport.MEMBER_PASSWORD);
        click(activity, R.id.welcome_login_ok);

        // The stored id, the organization code and the group string (bar-separated with a bar at
        // each end) all come from the server's reply.
        assertEquals("1001", stored("golfer_id"));
        assertEquals("MAIN", stored("organization_code"));
        assertEquals("|MAIN|members|", com.tordeno.android.location.ApplicationPS.getInstance().currentGolferGroups);
        assertTrue(activity.isFinishing());
        assertEquals(GolferMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logged("analytics", "event_name", 1001, "launches"));
        synchronized (ClubServer.state()) {
            // Signing in registers a device token on the golfer record.
            assertTrue(ClubServer.state().getJSONArray("golfers").getJSONObject(0).has("device_token"));
        }
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        WelcomeActivity activity = launch();
        click(activity, R.id.sign_in);
        type(activity, R.id.welcome_login_email, AppTestSupport.MEMBER_EMAIL);
        type(activity, R.id.welcome_login_password, "not-the-password");
        click(activity, R.id.welcome_login_ok);

        // A rejected password shows the error, stores no id and leaves the login page open.
        assertEquals("Invalid Username or Password", ShadowToast.getTextOfLatestToast());
        assertNull(stored("golfer_id"));
        assertFalse(activity.isFinishing());
        assertEquals(1, page(activity));
    }

    /** The link another member shares (shareclub), opened from outside the app, then the forced profile. */
    @Test
    public void magicLinkSignsInAndForcesTheProfile() throws Exception {
        // A member shares access (what menu action shareclub asks the server for), then signs out.
        AppTestSupport.signIn();
        // Asks the server synchronously for a shared-access identifier, as the shareclub menu
        // action would.
        String identifier = new JSONObject(new WebRequest(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.api_base_url))
                .executeSynchronous("golfers/1001/createsharedaccessuser", "true", "get")).getString("user_identifier");
        // Clearing the store and the cached groups puts the app back into a signed-out state
        // before the link is opened.
        new SecurePreferences(RuntimeEnvironment.getApplication(), "secure-preferences", "SECURE_PREFERENCES_KEY", true).clear();
        com.tordeno.android.location.ApplicationPS.getInstance().currentGolferGroups = null;

        // The link is the short base URL, the club path and the identifier, repeated in the i
        // query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.api_short_base_url) + "demo/l/" + identifier + "?i=" + identifier));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest routes the shared link to the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // Builds the welcome screen from the link instead of the launcher intent.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup();
        AppTestSupport.settle();

        // The link signs in as a new golfer, not as the sharer, and marks the profile as needing a
        // save.
        assertNotEquals("1001", stored("golfer_id"));
        assertNotNull(stored("golfer_id"));
        assertEquals("true", stored("needsProfileSave"));
        assertTrue(welcome.get().isFinishing());
        Intent main = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(GolferMainActivity.class.getName(), main.getComponent().getClassName());
        welcome.pause().stop().destroy();

        // Granting location lets the main screen build at once, and it forwards straight to the
        // profile in edit mode.
        shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        GolferMainActivity home = Robolectric.buildActivity(GolferMainActivity.class, main).setup().get();
        AppTestSupport.settle();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(GolferProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("is_edit", false));
    }

    @Test
    public void badLinkShowsTheError() {
        // A link whose identifier the server does not know.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.tordeno.com/demo/l/nobody?i=nobody"));
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        AppTestSupport.settle();
        assertEquals("Sorry, that link isn't valid.", ShadowToast.getTextOfLatestToast());
        assertNull(stored("golfer_id"));
        // The error toast shows, no id is stored and the welcome screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordResetAndUnknownEmail() throws Exception {
        WelcomeActivity activity = launch();
        click(activity, R.id.sign_in);
        // The reset page is reached from the login page.
        click(activity, R.id.password_reset);
        assertEquals(2, page(activity));

        type(activity, R.id.welcome_password_reset_email, "nobody@club.test");
        // An unknown email keeps the reset page open. A known email returns to the login page and
        // is recorded in the server's reset log under the member's id.
        click(activity, R.id.welcome_reset_ok);
        assertEquals("Specified email does not exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, page(activity));

        type(activity, R.id.welcome_password_reset_email, AppTestSupport.MEMBER_EMAIL);
        click(activity, R.id.welcome_reset_ok);
        assertEquals("Instructions have been sent to your email address.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page(activity));
        assertTrue(logged("password_resets", "email", 1001, AppTestSupport.MEMBER_EMAIL));
    }
}
