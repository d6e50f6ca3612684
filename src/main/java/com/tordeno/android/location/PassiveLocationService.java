/*
 * Watches golf course zones that arrive as JSON strings from configuration. It registers Android
 * proximity alerts around the tee points of holes 1 and 10. While GPS updates run, it compares
 * each fix against every tee and green point, reports the position and may post a reminder
 * notification. setup() runs on creation and again on either local config broadcast, rebuilding
 * the alerts; onStartCommand starts GPS updates only on starts after the first. Updates stop after
 * a scheduled 7-minute task, when every point is over 500 m away, or on destroy, with
 * locationServiceStarted guarding against duplicate requests.
 */
package com.tordeno.android.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tordeno.android.golfer.GolferMainActivity;
import com.tordeno.android.golfer.GolferNotificationsActivity;
import com.tordeno.android.golfer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitors the passive location zones and reports the position when the device is near one of them.
 */
public class PassiveLocationService extends Service implements LocationListener {
    static final String TAG = "PassiveLocation";

    public static PassiveLocationService thisService;

    private LocationManager locationManager;
    private String[] locationZones;
    /**
     * Radius in metres, used both for the proximity alerts and for the distanceTo checks in
     * onLocationChanged.
     */
    private static float ZONE_RADIUS = 100;
    private Map<String, String> zonesEntered = new HashMap<String, String>();
    /**
     * Cleared by the first onStartCommand, so only later starts request GPS updates.
     */
    private boolean isFirstStart = true;
    private boolean locationServiceStarted = false;
    private ScheduledFuture<?> autoStopLocationUpdates;
    private NotificationManager notificationManager;
    private Date lastFBReminderSent;
    private ScheduledExecutorService scheduled;

    /**
     * Keys of the form "number|course_id", so a hole on a course gets one proximity alert even
     * when several tee entries describe it.
     */
    ArrayList<String> courseHolesDone = new ArrayList<>();


    /**
     * PendingIntents of the alerts currently registered; setup cancels and removes all of them
     * before registering new ones.
     */
    private ArrayList<PendingIntent> monitoredZones = new ArrayList<>();
    /**
     * Actions that already have a receiver; appended on every registration, so it can hold
     * repeats.
     */
    private ArrayList<String> monitoredZoneNames = new ArrayList<>();
    private BroadcastReceiver configReceiver, locationConfigReceiver;
    /**
     * Kept so onDestroy can unregister each receiver it registered.
     */
    private ArrayList<ProximityIntentReceiver> proximityReceivers = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        thisService = this;

        Log.d(TAG, "Passive Data initializing.");

        // Both remote-config broadcasts rerun setup, so the alerts follow whichever configuration
        // was loaded last.
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setup();
            }
        }, new IntentFilter("RemoteConfigLoaded") );
        LocalBroadcastManager.getInstance(this).registerReceiver(locationConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setup();
            }
        }, new IntentFilter("RemoteLocationConfigLoaded") );
        setup();
    }

    /**
     * Rebuilds the proximity alerts from the current zone list. On Android M and later it returns
     * at once without fine location permission, leaving any earlier alerts and the thread pool as
     * they were.
     */
    private void setup() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)                != PackageManager.PERMISSION_GRANTED ) {
                Log.i("Permissions", "ACCESS_FINE_LOCATION not granted. We won't be monitoring any passive locations.");

                return;
            }
        }

        // The flag picks which ApplicationPS accessor supplies the zones; both get the id of the
        // array resource named passive_location_zones, which getIdentifier returns as 0 if no such
        // resource exists.
        if ( ! ApplicationPS.getInstance().getBool("PacesetterEnableSlowLocations", R.bool.false_value)) {
            locationZones = ApplicationPS.getInstance().getStringArray("PacesetterPassiveLocations", this.getResources().getIdentifier("passive_location_zones", "array", this.getPackageName()));
        } else {
            locationZones = ApplicationPS.getInstance().getLocationArray("PacesetterPassiveLocations", this.getResources().getIdentifier("passive_location_zones", "array", this.getPackageName()));
        }
        // stopSelf only asks the system to stop the service and execution continues; with an empty
        // array the removal loop and the zone loop below both do nothing.
        if ( locationZones.length == 0) {
            Log.d(TAG, "No passive zones to enable! Bailing.");
            this.stopSelf();
        }

        // Created lazily here and in startLocationUpdates, since either may run first.
        if (scheduled == null) {
            scheduled = Executors.newScheduledThreadPool(4);
        }

        locationManager = (LocationManager) ApplicationPS.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (this.locationZones.length > 0) {
            // Iterates over a copy because monitoredZones is changed inside the loop; each old
            // alert is cancelled and removed before new ones are added.
            for (PendingIntent zone : new ArrayList<PendingIntent>(monitoredZones)) {
                zone.cancel();
                locationManager.removeProximityAlert(zone);
                monitoredZones.remove(zone);
            }
        }

        courseHolesDone = new ArrayList<>();
        int hole = 0;
        for (String zoneInfo : locationZones) {
            try {
                JSONObject zone = new JSONObject( zoneInfo );
                // Only holes 1 and 10 get alerts. For example, entries for hole 1 with tees "Blue"
                // and "Red" on course 7 both give the key "1|7", so only the first gets an alert.
                if (zone.getInt("number") == 1 || zone.getInt("number") == 10) {
                    String courseHole = zone.getString("number") + "|" + zone.getString("course_id");
                    if (!courseHolesDone.contains(courseHole)) {

                        // The action is the prefix plus the upper-cased tee name, so entries
                        // sharing a tee name share one action and one receiver.
                        String intentName = ApplicationPS.getInstance().getString(R.string.proximity_intent_prefix) + zone.getString("tee_name").toUpperCase();
                        Intent proximityIntent = new Intent(intentName);

                        // For hole 10, tee "Blue" and course 7 this gives "passive-10Blue-7",
                        // which ProximityIntentReceiver reads back from the extras.
                        String code = "passive-" + zone.getString("number") + zone.getString("tee_name") + "-" + zone.getString("course_id");

                        Bundle extras = new Bundle();
                        extras.putString("code", code);
                        proximityIntent.putExtras(extras);

                        // The request code is the entry's index in the array, so entries sharing
                        // an action still get distinct PendingIntents; FLAG_CANCEL_CURRENT
                        // replaces any with the same action and code.
                        int id = Arrays.asList(locationZones).indexOf(zoneInfo);

                        PendingIntent proximityPendingIntent = PendingIntent.getBroadcast(this, id, proximityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        monitoredZones.add(proximityPendingIntent);

                        try {
                            // An expiration of -1 keeps the alert active until it is removed.
                            locationManager.addProximityAlert(zone.getDouble("tee_latitude"), zone.getDouble("tee_longitude"), ZONE_RADIUS, -1, proximityPendingIntent);
                        } catch (SecurityException se) {
                            Log.i("permissions", "security exception trying to add a proximity alert for '"+code+"'", se);
                        }

                        // Registers one receiver per distinct action, so the same action does not
                        // deliver twice.
                        if (!monitoredZoneNames.contains(intentName)) {
                            IntentFilter filter = new IntentFilter(intentName);
                            ProximityIntentReceiver receiver = new ProximityIntentReceiver();
                            proximityReceivers.add(receiver);
                            registerReceiver(receiver, filter);
                        }
                        monitoredZoneNames.add(intentName);
                        courseHolesDone.add(courseHole);
                        hole++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The first start only sets the service up; later starts begin location updates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isFirstStart) {
            startLocationUpdates();
        }
        isFirstStart = false;
        // START_STICKY asks the system to recreate the service after it is killed.
        return android.app.Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Updates are stopped first, then the receivers are unregistered; shutdownNow interrupts
        // any running scheduled task.
        stopLocationUpdates();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationConfigReceiver);
        for (ProximityIntentReceiver receiver : proximityReceivers) {
            unregisterReceiver(receiver);
        }
        if (scheduled != null) {
            scheduled.shutdownNow();
        }
    }

    /**
     * Starts GPS updates and schedules them to be stopped again every 7 minutes.
     */
    public void startLocationUpdates() {

        // The flag prevents a second GPS request and a second stop task; stopLocationUpdates
        // clears it and each fix in onLocationChanged sets it again.
        if (!locationServiceStarted) {
            Log.d(TAG, "Starting location updates - passive.");

            if (this == null) {
                Log.e(TAG, "THIS SERVICE IS NULL");
            }
            if (locationManager == null) {
                Log.e(TAG, "LOCATION MANAGER IS NULL");
                locationManager = (LocationManager) ApplicationPS.getInstance().getSystemService(Context.LOCATION_SERVICE);
            }
            // Drops any earlier registration of this listener before requesting again.
            locationManager.removeUpdates(this);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ) {
                    Log.i("Permissions", "ACCESS_FINE_LOCATION not granted. We won't be starting location updates..");

                    return;
                }
            }

            try {
                // minTime 0 and minDistance 5 metres; callbacks go to the main looper, so
                // onLocationChanged runs on the main thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, this, this.getMainLooper());
            } catch (SecurityException se) {
                Log.i("permissions", "security exception trying to start location updates", se);
            }
            locationServiceStarted = true;

            if (scheduled == null) {
                scheduled = Executors.newScheduledThreadPool(4);
            }

            final PassiveLocationService service = this;
            // Fires first after 7 minutes; the call cancels this same future, so each start gets
            // one automatic stop.
            autoStopLocationUpdates = scheduled.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    service.stopLocationUpdates();
                }
            }, 7, 7, TimeUnit.MINUTES);
        }

    }

    /**
     * Can be called from the scheduler thread, so removeUpdates is posted to the main looper while
     * the flag and zonesEntered are reset at once on the calling thread.
     */
    public void stopLocationUpdates() {
        Log.d(TAG, "Stopping location updates - passive.");
        if (autoStopLocationUpdates != null) {
            autoStopLocationUpdates.cancel(true);
        }

        final PassiveLocationService service = this;
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager != null) {
                    locationManager.removeUpdates(service);
                }
                locationServiceStarted = false;
            }
        });

        zonesEntered = new HashMap<String, String>();
        locationServiceStarted = false;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        locationServiceStarted = true;
        Log.d(TAG, "Location Changed: " + newLocation.toString());

        // Starts at 100000 m so any real distance replaces it; it ends as the smallest distance
        // seen to a tee or green point.
        float nearestPoint = 100000; //not sure what the max size could get
        int hole = 0;
        for (String zoneInfo : locationZones) {
            try {
                JSONObject zone = new JSONObject( zoneInfo );

                String zoneName;
                Double latitude;
                Double longitude;
                Location pointLocation;
                String nearestCourseID;

                // hole is never changed in this loop, so the tee check runs for every entry whose
                // number is not 0.
                if (zone.getInt("number") != hole) {
                    zoneName = zone.getInt("number") + "green";
                    latitude = zone.getDouble("tee_latitude");
                    longitude = zone.getDouble("tee_longitude");

                    pointLocation = new Location("Point");
                    pointLocation.setLatitude(latitude);
                    pointLocation.setLongitude(longitude);
                    // A tee inside the radius reports the position and checks the "tee" reminder,
                    // but the loop goes on, unlike the green case below.
                    if (newLocation.distanceTo(pointLocation) < ZONE_RADIUS) {
                        ApplicationPS.getInstance().sendLocation("course", newLocation.getLatitude(), newLocation.getLongitude(), (double) newLocation.getAccuracy());

                        nearestCourseID = zone.getString("course_id");

                        if (nearestCourseID.length() > 0) {
                            checkCourseConfigForFBReminder(zone.getInt("number"), "tee", nearestCourseID);
                        }
                        if (newLocation.distanceTo(pointLocation) < nearestPoint) {
                            nearestPoint = newLocation.distanceTo(pointLocation);
                        }
                    }

                }
                zoneName = zone.getString("number") + zone.getString("tee_name");



                latitude = zone.getDouble("green_latitude");
                longitude = zone.getDouble("green_longitude");

                pointLocation = new Location("Point");
                pointLocation.setLatitude(latitude);
                pointLocation.setLongitude(longitude);
                if (newLocation.distanceTo(pointLocation) < ZONE_RADIUS) {
                    ApplicationPS.getInstance().sendLocation("course", newLocation.getLatitude(), newLocation.getLongitude(), (double) newLocation.getAccuracy());

                    nearestCourseID = zone.getString("course_id");

                    if (nearestCourseID.length() > 0) {
                        checkCourseConfigForFBReminder(zone.getInt("number"), "green", nearestCourseID);
                    }

                    // Returning here skips the 500 m check, so updates keep running while the
                    // device is at a green.
                    return; //If we're within the radius of any location, we don't care if any others are closer.
                }
                if (newLocation.distanceTo(pointLocation) < nearestPoint) {
                    nearestPoint = newLocation.distanceTo(pointLocation);
                }

            } catch (JSONException e) {

            }
        }

        Log.d(TAG, "Nearest point distance: " + nearestPoint);
        // For example, a nearest point 620 m away stops the updates; 480 m keeps them running.
        if (nearestPoint > 500) {
            Log.d(TAG, "Over 500.  Stopping location updates.");
            stopLocationUpdates();
        }
    }

    /**
     * Sends the reminder only when the course's FBReminderHole and FBReminderPosition both match,
     * e.g. hole 9 with "green" fires on the green of hole 9; a missing course or key raises
     * JSONException, which is printed and ignored.
     */
    private void checkCourseConfigForFBReminder(int hole, String position, String courseID) {
        JSONObject courseConfig = ApplicationPS.getInstance().getDictionary("PacesetterCourseConfig");

        if (courseConfig != null) {
            try {
                JSONObject thisCourseConfig = courseConfig.getJSONObject(courseID);
                if (thisCourseConfig != null) {
                    int reminderHole = thisCourseConfig.getInt("FBReminderHole");
                    String reminderPosition = thisCourseConfig.getString("FBReminderPosition");

                    if (hole == reminderHole && reminderPosition.contentEquals(position)) {
                        sendFBReminder();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void sendFBReminder() {
        // Throttled to once per 216000 ms (216 seconds), because each fix near a matching tee or
        // green calls this again.
        if (lastFBReminderSent == null || Calendar.getInstance().getTime().getTime() - lastFBReminderSent.getTime() > 216000) {
            lastFBReminderSent = Calendar.getInstance().getTime();
            String msg = "Place your order now for the turn house";

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent;

            // The NotificationsEnabled flag decides whether tapping opens the notifications screen
            // or the main activity.
            if ( ApplicationPS.getInstance().getBool("NotificationsEnabled", R.bool.notifications_enabled) ) {
                contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, GolferNotificationsActivity.class), 0);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, GolferMainActivity.class), 0);
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(ApplicationPS.getInstance().getStringJ("PacesetterCourseName", R.string.client_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText( msg )
                            )
                            .setAutoCancel(true)
                            .setContentText(msg);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.ledARGB = 0xff57a147;
            notification.ledOnMS = 300; //Set led blink
            notification.ledOffMS = 1000; //Set led blink
            notification.flags |= Notification.FLAG_SHOW_LIGHTS; //Set if you want to flash LED

            // The fixed id 2 makes each new reminder replace one still shown.
            notificationManager.notify(2, notification);
        }
    }

    /**
     * Required by LocationListener; provider changes need no handling here.
     */
    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Returns the instance saved in onCreate, or else one built directly with new, which has no
     * Context attached and was not started by the system.
     */
    public static PassiveLocationService getServiceObject() {
        if (thisService != null) {
            return thisService;
        } else {
            return new PassiveLocationService();
        }
    }
}
