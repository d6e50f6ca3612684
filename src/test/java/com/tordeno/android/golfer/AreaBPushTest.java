/*
 * Drives push messages through the real receiver-to-service path and checks what reaches the
 * notification manager and the server. `push` sends the RECEIVE broadcast, takes the service
 * intent the receiver started, and runs `GcmIntentService.handleIntent` directly. It returns
 * whatever notification was posted under `NOTIFICATION_ID`, or null when none was. Tests then open
 * the notification's content intent, check wake-lock release, or simulate GPS fixes to test the
 * distance check of proximity pushes.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.tordeno.android.AppTestRunner;
import com.tordeno.android.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(AppTestRunner.class)
public class AreaBPushTest {
    /**
     * `setUp` sets this before each test; it is used for broadcasts, preferences and system
     * services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The push service (the stand-in's side) holds the permission the receiver asks of its senders.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND", "android.permission.ACCESS_FINE_LOCATION");
    }

    /** Delivers a push as GCM does: the RECEIVE broadcast to GcmBroadcastReceiver, which starts GcmIntentService. */
    private Notification push(String... extras) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456789012");
        // Extras come as key, value pairs; an odd count would throw, and a later "from" pair
        // replaces the default sender.
        for (int i = 0; i < extras.length; i += 2) receive.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(receive);
        AppTestSupport.settle();
        // The receiver must have started `GcmIntentService`; the test then builds it and runs its
        // intent by hand, because a started service is only recorded.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();
        AppTestSupport.settle();
        // Returns null when the service posted nothing under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** J16: WelcomeActivity registers with GCM, and after sign-in the registration id reaches the server as the device token. */
    @Test
    public void registrationIdReachesTheServerAtSignIn() throws Exception {
        // `setup` runs the full activity start, during which the app registers for push; the
        // registration id it stores begins with the sender id given in the "from" extra.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppTestSupport.settle();
        String registrationId = app.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE).getString("registration_id", "");
        assertTrue(registrationId.startsWith("123456789012:"));

        // The sign-in button shows the login fields that are filled next.
        welcome.findViewById(R.id.sign_in).performClick();
        ((EditText) welcome.findViewById(R.id.welcome_login_email)).setText(AppTestSupport.MEMBER_EMAIL);
        ((EditText) welcome.findViewById(R.id.welcome_login_password)).setText(AppTestSupport.MEMBER_PASSWORD);
        welcome.findViewById(R.id.welcome_login_ok).performClick();
        AppTestSupport.settle();
        assertEquals(registrationId, AreaBNotificationsTest.find("golfers", "id", 1001).getString("device_token"));
    }

    /** J16: a message becomes a notification that opens the notifications screen. */
    @Test
    public void aMessageBecomesANotificationThatOpensTheInbox() throws Exception {
        AppTestSupport.signIn();
        Notification note = push("message", "Your tee time is confirmed");
        assertEquals("Your tee time is confirmed", note.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the notification is started as the inbox, which proves it
        // targets that screen.
        GolferNotificationsActivity inbox = AppTestSupport.start(shadowOf(note.contentIntent).getSavedIntent(), GolferNotificationsActivity.class);
        assertEquals(3, ((android.widget.ListView) inbox.findViewById(R.id.golfer_notifications_listview)).getAdapter().getCount());
    }

    /** J15/J16: a survey push opens that survey, and the answer is stored for its id. */
    @Test
    public void aSurveyPushOpensThatSurvey() throws Exception {
        AppTestSupport.signIn();
        Notification note = push("message", "New Survey: the course", "golfer_survey_id", "33",
                "survey_text", "How were the course conditions today?");
        SurveyDialogActivity survey = AppTestSupport.start(shadowOf(note.contentIntent).getSavedIntent(), SurveyDialogActivity.class);
        // An empty comment is allowed; only the rating is checked on the server.
        AreaBNotificationsTest.rateAndSend(survey, 5, "");
        assertEquals(5, AreaBNotificationsTest.find("golfer_surveys", "golfer_survey_id", 33).getInt("rating"));
    }

    /** J16: each kind of push gives back the receiver's wake lock; a message without text still notifies. */
    @Test
    public void everyPushReleasesTheWakeLock() throws Exception {
        AppTestSupport.signIn();
        // A push with content-available and a message posts no notification here, yet the wake
        // lock must still be released.
        assertNull(push("content-available", "1", "message", "Happy hour at the pool"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A "from" of google.com/iid replaces the default sender and must also post nothing.
        assertNull(push("from", "google.com/iid"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A push with only a notification id still posts a notification, whose text is null.
        assertNull(push("golfer_notification_id", "805").extras.getString(Notification.EXTRA_TEXT));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** J16: a silent proximity push notifies only within its distance, and then sends its receipt. */
    @Test
    public void aProximityPushNotifiesOnlyWithinItsDistance() throws Exception {
        AppTestSupport.signIn();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Worked example: the first fix is 0.01° of latitude (about 1.1 km) from the push's point,
        // and the second at 32.9520 is 0.002° (about 0.22 km). Only the second is expected to be
        // within the push's distance of 0.5.
        here.setLatitude(32.9600);
        here.setLongitude(-96.8000);
        here.setAccuracy(10);
        shadowOf(locations).simulateLocation(here);
        String[] pool = {"content-available", "1", "message", "Happy hour at the pool", "distance", "0.5",
                "latitude", "32.9500", "longitude", "-96.8000", "notification_id", "77"};

        assertNull(push(pool));
        // Out of range, no receipt is sent for notification 77.
        assertNull(AreaBNotificationsTest.find("proximity_receipts", "notification_id", "77"));

        here.setLatitude(32.9520);
        shadowOf(locations).simulateLocation(here);
        assertEquals("Happy hour at the pool", push(pool).extras.getString(Notification.EXTRA_TEXT));
        // Once the push notifies, a receipt for notification 77 is stored under the signed-in
        // member 1001.
        assertEquals(1001, AreaBNotificationsTest.find("proximity_receipts", "notification_id", "77").getInt("golfer_id"));
    }
}
