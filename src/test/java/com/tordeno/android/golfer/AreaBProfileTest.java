/*
 * Covers the profile screen for both sign-up and editing, checked against the club server's
 * `golfers` list and the app's stored golfer id. Sign-up tests start signed out, fill the form
 * through `fillNewGolfer`, tap save and settle before reading the server. One test turns on card
 * entry in the remote config and expects a refused card to stop the save. The edit test signs in
 * first and follows the push-token upload, the debug toggle behind repeated taps on the version
 * label, and a saved postal code.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.tordeno.android.AppTestRunner;
import com.tordeno.android.AppTestSupport;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;

import clubserver.ClubServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AreaBProfileTest {
    private static void type(GolferProfileActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(GolferProfileActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Unlike `AreaBNotificationsTest.find`, this uses `getJSONArray`, so it throws when the
     * `golfers` list is absent; it returns null when no golfer matches.
     */
    private static JSONObject golfer(String field, Object value) throws Exception {
        synchronized (ClubServer.state()) {
            JSONArray golfers = ClubServer.state().getJSONArray("golfers");
            for (int i = 0; i < golfers.length(); i++) {
                if (String.valueOf(value).equals(golfers.getJSONObject(i).optString(field))) return golfers.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Name, password and postal code are fixed, while the email varies, so a test can pick either
     * a free address or the member's taken one.
     */
    private static void fillNewGolfer(GolferProfileActivity a, String email) {
        type(a, R.id.golfer_profile_name, "Casey Newman");
        type(a, R.id.golfer_profile_email, email);
        type(a, R.id.golfer_profile_password, "secret9");
        type(a, R.id.golfer_profile_zipcode, "75002");
    }

    /** J5: the welcome button create_account; the new golfer is stored on the server and signed in. */
    @Test
    public void createAccountSignsTheNewGolferIn() throws Exception {
        GolferProfileActivity a = AppTestSupport.openMenuItem("Create Account|New to the app|create_account", GolferProfileActivity.class);
        fillNewGolfer(a, "casey@club.test");
        a.findViewById(R.id.golfer_profile_save).performClick();
        AppTestSupport.settle();

        JSONObject created = golfer("email", "casey@club.test");
        // The full name "Casey Newman" is split, and its last word lands in `last_name`.
        assertEquals("Newman", created.getString("last_name"));
        assertEquals("75002", created.getString("postal_code"));
        // The id kept on the device must be the one the server assigned, which shows the new
        // golfer is signed in.
        assertEquals(created.getString("id"), Common.getGolferID(a));
        assertEquals(GolferMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void signUpStopsAtAMissingNameAndATakenEmail() throws Exception {
        GolferProfileActivity a = AppTestSupport.openMenuItem("Create Account|New to the app|create_account", GolferProfileActivity.class);
        // Saving an empty form stops at the name check and shows a toast before any request is
        // made.
        a.findViewById(R.id.golfer_profile_save).performClick();
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());

        // `MEMBER_EMAIL` already belongs to the seeded member, so the server refuses this sign-up.
        fillNewGolfer(a, AppTestSupport.MEMBER_EMAIL);
        a.findViewById(R.id.golfer_profile_save).performClick();
        AppTestSupport.settle();
        assertEquals("Email already exists, please log in.", ShadowToast.getTextOfLatestToast());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // No golfer id is stored after the refusal, so the app stays signed out.
        assertNull(Common.getGolferID(a));
    }

    /** Cards on (config IsCCEnabled): the payment fields show, and Stripe, offline here, refuses the card: nothing is saved. */
    @Test
    public void aCardThatStripeRefusesSavesNothing() throws Exception {
        // Lets pending start-up work finish before the config object is edited below.
        AppTestSupport.settle();
        JSONObject config = ApplicationPS.getInstance().config;
        config.put("IsCCEnabled", true);
        // With the group default's key removed, the top-level true is the only `IsCCEnabled` left
        // in the config.
        config.getJSONObject("PacesetterGroupConfig").getJSONObject("default").remove("IsCCEnabled");
        GolferProfileActivity a = AppTestSupport.openMenuItem("Create Account|New to the app|create_account", GolferProfileActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.golfer_profile_payment_section).getVisibility());

        fillNewGolfer(a, "card@club.test");
        type(a, R.id.golfer_profile_payment, "4242424242424242");
        type(a, R.id.golfer_profile_payment_expiry, "12/30");
        type(a, R.id.golfer_profile_payment_cvc, "123");
        a.findViewById(R.id.golfer_profile_save).performClick();
        // The card step has no fixed number of rounds, so the test waits until the error toast
        // appears rather than settling once.
        AppTestSupport.runUntil(() -> "Error with credit card info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(golfer("email", "card@club.test"));
        assertNull(Common.getGolferID(a));
    }

    /** J6: menu profile loads the member, sends this phone's push token, saves; the support menu's debug toggle. */
    @Test
    public void editProfileLoadsSavesAndTogglesDebugMode() throws Exception {
        AppTestSupport.signIn();
        Context app = ApplicationPS.getInstance();
        app.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE).edit().putString("registration_id", "reg-j6").commit();
        // An `AtomicBoolean` gives the anonymous receiver a final reference it can set.
        AtomicBoolean configLoaded = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                configLoaded.set(true);
            }
        }, new IntentFilter("RemoteConfigLoaded"));

        GolferProfileActivity a = AppTestSupport.openMenuItem("Profile||profile", GolferProfileActivity.class);
        assertEquals("Taylor Green", text(a, R.id.golfer_profile_name));
        assertEquals(AppTestSupport.MEMBER_EMAIL, text(a, R.id.golfer_profile_email));
        assertEquals("reg-j6", golfer("id", 1001).getString("device_token"));

        View version = a.findViewById(R.id.golfer_profile_version);
        // Three taps on the version label bring up a confirm dialog; accepting it toggles debug
        // mode.
        for (int i = 0; i < 3; i++) version.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertTrue(ApplicationPS.getInstance().debugEnabled);
        assertTrue(app.getSharedPreferences("mypreferences", Context.MODE_PRIVATE).getBoolean("debug_mode_on", false));
        // Toggling debug reloads the remote config, which sends the local `RemoteConfigLoaded`
        // broadcast caught above.
        assertTrue(configLoaded.get());
        synchronized (ClubServer.state()) {
            JSONArray reports = ClubServer.state().getJSONArray("app_info");
            // The newest `app_info` report is the last element, and it must record the debug
            // toggle.
            JSONObject report = reports.getJSONObject(reports.length() - 1);
            assertEquals("debug_toggled", report.getString("triggered_by"));
            assertTrue(report.getBoolean("debug_mode_enabled"));
        }
        // While debug is on, the client name gets " (test)" appended; the second toggle below
        // brings back "Demo Club".
        assertEquals("Demo Club (test)", ApplicationPS.getInstance().config.getString("ClientName"));
        for (int i = 0; i < 3; i++) version.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        assertEquals("Demo Club", ApplicationPS.getInstance().config.getString("ClientName"));

        type(a, R.id.golfer_profile_zipcode, "75219");
        a.findViewById(R.id.golfer_profile_save).performClick();
        AppTestSupport.settle();
        assertEquals("75219", golfer("id", 1001).getString("postal_code"));
        // The password field was left alone, and saving keeps the stored "secret1".
        assertEquals("secret1", golfer("id", 1001).getString("password"));
        assertTrue(a.isFinishing());
    }
}
