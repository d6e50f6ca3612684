/*
 * Robolectric tests of the app's location and presence reporting against the club server. setUp
 * grants location permissions and lets the startup config fetch finish. Tests then start
 * LocationService or PassiveLocationService from the intents the app queued, and imitate what the
 * platform or the beacon library would deliver: proximity-alert PendingIntents, GPS fixes and
 * region monitoring reports. Results are read from a snapshot of the server's "locations" array.
 * Two more tests cover how the zone list is built from the config or a location file, and that a
 * failed or empty remote config leaves the current one in place.
 */
package com.tordeno.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.tordeno.android.AppTestRunner;
import com.tordeno.android.AppTestSupport;
import com.tordeno.android.golfer.GolferMainActivity;
import com.tordeno.android.golfer.R;

import clubserver.ClubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.MonitoringData;
import org.altbeacon.beacon.service.StartRMData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** J30: zones from the config reported to the club server as the phone's location and Bluetooth deliver them. */
@RunWith(AppTestRunner.class)
public class AreaFPresenceTest {
    /**
     * The running application, whose config, locationConfig and zone methods the tests use
     * directly.
     */
    private ApplicationPS app;

    @Before
    public void setUp() {
        app = (ApplicationPS) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppTestSupport.settle(); // the config fetch the app started with
    }

    @Test
    public void regionArrivalAndPointDuringGpsAreReported() throws Exception {
        AppTestSupport.signIn();
        Robolectric.buildActivity(GolferMainActivity.class).setup(); // after sign-in, with location granted
        AppTestSupport.settle();
        // Start id 1 is the first start; later restarts use id 2 with the next queued intent.
        ServiceController<LocationService> service = startedService(LocationService.class).startCommand(0, 1);
        assertNull("passive tracking needs the opt-in", nextStarted(PassiveLocationService.class));

        // Request code 0 and action CLUBHOUSE must match the alert the app registered; the server
        // reports the zone as "clubhouse".
        enter(0, "CLUBHOUSE");
        AppTestSupport.runUntil(() -> locations().length() == 1);
        assertEquals("clubhouse", locations().getJSONObject(0).getString("code"));

        // entering restarts the service, which turns GPS on; a fix inside the range point is reported with it
        service.withIntent(nextStarted(LocationService.class)).startCommand(0, 2);
        fix(32.9510, -96.8010);
        AppTestSupport.runUntil(() -> locations().length() == 2);
        JSONObject point = locations().getJSONObject(1);
        assertEquals("range", point.getString("code"));
        // Latitude must come back within 1e-6 degrees of the simulated fix.
        assertEquals(32.9510, point.getDouble("latitude"), 1e-6);
    }

    @Test
    public void zoneEntryAfterSignOutSendsNothing() throws Exception {
        // No sign-in here, so entering the zone must post nothing; settle is used because there is
        // no positive result to wait for.
        app.initLocation();
        startedService(LocationService.class).startCommand(0, 1);
        enter(0, "CLUBHOUSE");
        AppTestSupport.settle();
        assertEquals(0, locations().length());
    }

    @Test
    public void beaconZonesReportFirstArrivalAndLastDeparture() throws Exception {
        // BLE is switched on and the BeaconService binding is answered by a Messenger that records
        // each StartRMData region, which shows which regions the app asks the library to monitor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        List<Region> monitored = new ArrayList<>();
        Messenger beaconService = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof StartRMData) monitored.add(((StartRMData) msg.obj).getRegionData());
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), beaconService.getBinder());
        AppTestSupport.signIn();
        app.initLocation();
        ServiceController<LocationService> service = startedService(LocationService.class).startCommand(0, 1);
        AppTestSupport.settle();

        // The order is taken as two pro shop regions followed by the cart barn region.
        assertEquals(3, monitored.size());
        Region shop2 = monitored.get(0), shop3 = monitored.get(1), cartBarn = monitored.get(2);
        assertEquals(Arrays.asList("proshop", "1", "3"), Arrays.asList(shop3.getUniqueId(), shop3.getId2().toString(), shop3.getId3().toString()));
        assertEquals("a zone with only a minor matches any major", null, cartBarn.getId2());
        assertEquals("7", cartBarn.getId3().toString());

        // Two regions report as one zone: entering shop2 then shop3 gives a single arrive, and
        // leaving shop2 while still inside shop3 reports nothing.
        beacon(true, shop2);
        beacon(true, shop3);
        beacon(false, shop2);
        AppTestSupport.settle();
        assertEquals(1, locations().length());
        assertEquals("arrive", locations().getJSONObject(0).getString("event"));
        beacon(false, shop3);
        AppTestSupport.runUntil(() -> locations().length() == 2);
        assertEquals("leave", locations().getJSONObject(1).getString("event"));
        assertEquals("proshop", locations().getJSONObject(1).getString("code"));

        // once destroyed, a config reload no longer sets the service up again with the beacon scanner
        service.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RemoteConfigLoaded"));
        AppTestSupport.settle();
        assertFalse(BeaconManager.getInstanceForApplication(app).isBound(service.get()));
    }

    @Test
    public void passiveTrackingReportsCourseAndRemindsOnce() throws Exception {
        // The passive opt-in flag in "mypreferences" is required before PassiveLocationService is
        // started.
        app.getSharedPreferences("mypreferences", Context.MODE_PRIVATE).edit().putBoolean("passive_opt_in", true).commit();
        AppTestSupport.signIn();
        app.initLocation();
        ServiceController<PassiveLocationService> passive = startedService(PassiveLocationService.class).startCommand(0, 1);
        // tee alerts for holes 1 and 10 (zones 0 and 2), none for hole 8 (zone 1)
        assertNull(PendingIntent.getBroadcast(app, 1, new Intent(prefix() + "BLUE"), PendingIntent.FLAG_NO_CREATE));
        enter(2, "BLUE");
        AppTestSupport.settle();
        assertEquals("a passive zone reports no arrival", 0, locations().length());

        // Entering the zone queued a restart of the passive service, and GPS fixes are delivered
        // after it.
        passive.withIntent(nextStarted(PassiveLocationService.class)).startCommand(0, 2);
        fix(32.9520, -96.8020); // hole 1 tee
        AppTestSupport.runUntil(() -> locations().length() == 1);
        assertEquals("course", locations().getJSONObject(0).getString("code"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The hole 1 tee position is reported as "course" but raises no notification.
        assertEquals(0, shadowOf(notifications).size());

        fix(32.9580, -96.8080); // hole 8 green: the course's turn reminder
        AppTestSupport.runUntil(() -> locations().length() == 2);
        // The turn reminder is posted with notification id 2.
        assertEquals("Place your order now for the turn house",
                shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());
        notifications.cancelAll();
        // A second fix at the turn is reported, but no second reminder follows.
        fix(32.9581, -96.8081);
        AppTestSupport.runUntil(() -> locations().length() == 3);
        assertEquals(0, shadowOf(notifications).size());

        // back at the turn once the hold after the last reminder is over: reminded again
        ReflectionHelpers.setField(passive.get(), "lastFBReminderSent", new Date(System.currentTimeMillis() - 216001));
        fix(32.9580, -96.8080);
        AppTestSupport.runUntil(() -> locations().length() == 4);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void passiveTrackingWithoutLocationPermissionStopsCleanly() {
        app.getSharedPreferences("mypreferences", Context.MODE_PRIVATE).edit().putBoolean("passive_opt_in", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.initLocation();
        // Fine location is denied; the test passes if starting, destroying and draining the main
        // looper throws nothing.
        startedService(PassiveLocationService.class).startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zoneListComesFromTheConfigOrTheSlowLocationsFile() throws Exception {
        List<String> zones = Arrays.asList(app.getLocationZones());
        // Zones are pipe-separated strings; the cartbarn beacon has an empty field where a major
        // would be, matching the null id2 seen in the beacon test.
        assertTrue(zones.contains("region|clubhouse|32.9500|-96.8000|150"));
        assertTrue(zones.contains("beacon|cartbarn|2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6||7"));

        app.config.put("PacesetterEnableSlowLocations", true);
        // With slow locations enabled and no location file loaded yet, the list is empty.
        assertEquals("no location file yet: the bundled list", 0, app.getLocationZones().length);
        app.getLocationConfig();
        // getLocationConfig loads asynchronously, so the test waits for locationConfig before
        // comparing against the config's list.
        AppTestSupport.runUntil(() -> app.locationConfig != null);
        assertEquals(zones, Arrays.asList(app.getLocationZones()));

        app.locationConfig.getJSONArray("PacesetterLocationZones").put(new JSONObject("{\"type\":\"beacon\",\"code\":\"x\",\"uuid\":\"u\"}"));
        assertEquals("a beacon without major or minor drops the whole list", 0, app.getLocationZones().length);
    }

    @Test
    public void emptyOrUnreachableRemoteConfigKeepsTheCurrentOne() throws Exception {
        JSONObject current = app.config;
        // Replaces the server's config with an empty object under the same lock the server state
        // uses.
        synchronized (ClubServer.state()) {
            ClubServer.state().put("config", new JSONObject());
        }
        app.getRemoteConfig();
        AppTestSupport.settle();
        // assertSame shows that the existing config object was not replaced.
        assertSame(current, app.config);

        ((Runnable) System.getProperties().get("clubserver.stop")).run();
        app.getRemoteConfig();
        AppTestSupport.settle();
        assertSame(current, app.config);
        assertEquals("demo", app.config.getString("PacesetterClientID"));
    }

    private <T extends android.app.Service> ServiceController<T> startedService(Class<T> type) {
        Intent intent = nextStarted(type);
        // Fails with the service name if the app queued no start for it.
        assertNotNull(type.getSimpleName() + " started", intent);
        return Robolectric.buildService(type, intent).create();
    }

    /** The next started-service intent for that service, other services' intents skipped. */
    private Intent nextStarted(Class<?> type) {
        // getNextStartedService consumes intents, so those skipped here are no longer available to
        // later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private String prefix() {
        return app.getString(R.string.proximity_intent_prefix);
    }

    /** What the platform does when the phone enters a proximity alert: it fires the app's PendingIntent. */
    private void enter(int requestCode, String action) throws Exception {
        // FLAG_NO_CREATE only finds an existing PendingIntent, so a null result means the app
        // never registered this request code and action.
        PendingIntent alert = PendingIntent.getBroadcast(app, requestCode, new Intent(prefix() + action), PendingIntent.FLAG_NO_CREATE);
        assertNotNull("proximity alert " + action, alert);
        // The fill-in intent adds KEY_PROXIMITY_ENTERING true, which the alert delivers as an
        // entry.
        alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 and current wall and elapsed times make the fix recent and precise.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Draining the main looper delivers the fix to the app's listeners before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The beacon library's report of a region's state, handed to its intent processor as its scanning service does. */
    private void beacon(boolean inside, Region region) {
        Intent intent = new Intent(app, BeaconIntentProcessor.class).putExtra("monitoringData", new MonitoringData(inside, region));
        // handleIntent runs the library's processing synchronously on the test thread.
        Robolectric.buildIntentService(BeaconIntentProcessor.class, intent).create().handleIntent();
    }

    private static JSONArray locations() throws Exception {
        // Copies the array under the server's lock, so the caller reads a stable snapshot.
        synchronized (ClubServer.state()) {
            return new JSONArray(ClubServer.state().getJSONArray("locations").toString());
        }
    }
}
