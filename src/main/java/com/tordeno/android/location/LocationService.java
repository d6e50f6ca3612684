/*
 * Runs as a sticky background service that watches configured zones and reports entries and exits
 * through ApplicationPS. Each zone is a pipe-separated string whose first field selects its kind:
 * "region" and "onproperty" zones become proximity alerts, "beacon" zones become beacon regions
 * once the beacon service connects, and "point" zones are checked against every GPS fix in
 * onLocationChanged. setup runs at creation and again on each of two local configuration
 * broadcasts, rebinding the beacon manager each time. GPS updates run from startLocationUpdates
 * until stopLocationUpdates, which a beacon entry, a distant fix or a seven-minute timer each
 * call.
 */
package com.tordeno.android.location;

import android.Manifest;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tordeno.android.golfer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class LocationService extends Service implements BeaconConsumer, LocationListener {
    static final String TAG = "LocationService";
    private LocationManager locationManager;
    private BeaconManager beaconManager = null;
    /**
     * Per beacon region id, how many entries have been seen without a matching exit. The first
     * entry reports the location and the last exit reports leaving it.
     */
    private Map<String,Integer> beaconsEntered = new HashMap<>();
    /**
     * Handle of the repeating seven-minute stop task, cancelled by stopLocationUpdates so it runs
     * at most once per start.
     */
    private ScheduledFuture<?>  autoStopLocationUpdates;
    private ScheduledExecutorService scheduled;
    /**
     * Guards startLocationUpdates against requesting updates twice; cleared only by
     * stopLocationUpdates.
     */
    private boolean locationServiceStarted = false;
    private String[] locationZones;
    /**
     * Lets onStartCommand skip GPS on the first start so that only later start commands begin
     * updates.
     */
    private boolean isFirstStart = true;
    /**
     * Pending intents of the proximity alerts added by the last setup, kept so the next setup can
     * remove them.
     */
    private ArrayList<PendingIntent> monitoredZones = new ArrayList<>();
    /**
     * Intent names whose receiver is already registered; a name can appear more than once because
     * it is added on every setup.
     */
    private ArrayList<String> monitoredZoneNames = new ArrayList<>();
    private boolean hasBluetoothLE = false;
    private BroadcastReceiver configReceiver, locationConfigReceiver;
    /**
     * Every registered proximity receiver, kept so onDestroy can unregister each one.
     */
    private ArrayList<ProximityIntentReceiver> proximityReceivers = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // Re-run the setup whenever the remote configuration is reloaded.
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setup();
            }
        }, new IntentFilter("RemoteConfigLoaded"));

        LocalBroadcastManager.getInstance(this).registerReceiver(locationConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setup();
            }
        }, new IntentFilter("RemoteLocationConfigLoaded"));
        // The receivers above are registered before this first setup, so a configuration broadcast
        // arriving later triggers another setup.
        setup();
    }

    /**
     * Runs setup on an AsyncTask background thread instead of on the caller's thread.
     */
    private void asyncSetup() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                setup();
                return null;
            }
        };

        asyncTask.execute();
    }


    private void setup() {
        Log.i(TAG,"Starting LocationService");
        if( getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
            Log.d(TAG, "Has Bluetooth LE.");
            hasBluetoothLE = true;
        } else {
            Log.d(TAG,"No Bluetooth LE.");
            // Without Bluetooth LE the beacon library is told not to use the Android L scanning
            // API.
            BeaconManager.setAndroidLScanningDisabled(true);
        }
        locationZones = ApplicationPS.getInstance().getLocationZones();
        // The executor is created once and reused across repeated setups; onDestroy shuts it down.
        if (scheduled == null) scheduled = Executors.newScheduledThreadPool(4);
        // Configure the BeaconManager.
        if(Build.VERSION.SDK_INT >= 18 && hasBluetoothLE){
            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Unbinding first means a repeated setup replaces the earlier binding, so
            // onBeaconServiceConnect runs again with the new zone list.
            if(beaconManager.isBound(this)) { beaconManager.unbind(this); }
            beaconManager.setBackgroundBetweenScanPeriod(60000);
            beaconManager.setForegroundBetweenScanPeriod(10000);
            beaconManager.bind(this);
        }
        // Setup the location integration.
        locationManager = (LocationManager) ApplicationPS.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Old alerts are cleared only when the new list has zones; with an empty list the previous
        // alerts stay registered.
        if(locationZones.length > 0){
            // if we already have proximity alerts, remove them so we can redefine them
            ArrayList<PendingIntent> zonesCopy = new ArrayList<PendingIntent>(monitoredZones);

            for(PendingIntent zone : zonesCopy) {
                zone.cancel();
                locationManager.removeProximityAlert(zone);
                monitoredZones.remove(zone);
            }
        }


        if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // Android 6/API 23 and later: the Location permission has to be granted at runtime.
            Log.i("Permissions","ACCESS_FINE_LOCATION not granted. We'll only be able to monitor beacons.");
        } else {
            for (String zoneInfo : locationZones) {
                // Region fields are kind|code|latitude|longitude|radius in metres; the code is
                // upper-cased to build the broadcast action name.
                String[] zoneInfoParts = zoneInfo.split("\\|");
                // for region zones, add a proximity alert and its intent filter
                if (zoneInfoParts[0].equals("region") || zoneInfoParts[0].equals("onproperty")) {
                    String intentName = ApplicationPS.getInstance().getString(R.string.proximity_intent_prefix) + zoneInfoParts[1].toUpperCase();

                    Intent proximityIntent = new Intent(intentName);
                    Bundle extras = new Bundle();

                    extras.putString("code", zoneInfoParts[1]);

                    proximityIntent.putExtras(extras);

                    // The request code is the index of the first equal string, so two identical
                    // zone strings share one code and FLAG_CANCEL_CURRENT replaces the first
                    // pending intent with the second.
                    int id = Arrays.asList(locationZones).indexOf(zoneInfo);
                    PendingIntent proximityPendingIntent = PendingIntent.getBroadcast(this, id, proximityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    monitoredZones.add(proximityPendingIntent);

                    try {  // we need to tolerate a possible security exception here
                        // An expiration of -1 keeps the alert until it is removed by the next
                        // setup.
                        locationManager.addProximityAlert(
                                Double.valueOf(zoneInfoParts[2]),
                                Double.valueOf(zoneInfoParts[3]),
                                Float.valueOf(zoneInfoParts[4]),
                                -1,
                                proximityPendingIntent
                        );
                    } catch (SecurityException se) {
                        Log.i("permissions", "security exception trying to add a proximity alert for '" + zoneInfoParts[1] + "'", se);
                    }

                    // One receiver per action name: a second setup reuses the receiver registered
                    // by the first instead of registering a duplicate.
                    if (!monitoredZoneNames.contains(intentName)) {
                        IntentFilter filter = new IntentFilter(intentName);
                        ProximityIntentReceiver receiver = new ProximityIntentReceiver();
                        proximityReceivers.add(receiver);
                        registerReceiver(receiver, filter);
                    }

                    monitoredZoneNames.add(intentName);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, and each later
        // start command resumes GPS updates.
        if(!isFirstStart) startLocationUpdates();
        isFirstStart = false;
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        stopLocationUpdates();
        if(Build.VERSION.SDK_INT >= 18 && beaconManager != null) beaconManager.unbind(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationConfigReceiver);
        for (ProximityIntentReceiver receiver : proximityReceivers) unregisterReceiver(receiver);
        scheduled.shutdownNow();
    }

    public void startLocationUpdates() {
        if (locationServiceStarted) return;

        // Removing this listener first means any registration left from before is dropped before a
        // new one is made.
        locationManager.removeUpdates(this);

        if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            Log.i("Permissions","ACCESS_FINE_LOCATION not granted. We won't be starting location updates.");
        } else {
            try {
                // The GPS provider is asked for fixes with no minimum time and at least 5 metres
                // of movement, delivered on the main thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, this, getMainLooper());
            } catch (SecurityException se) {
                Log.i("permissions", "Security exception trying to start location updates.", se);
            }
            locationServiceStarted = true;
            if (scheduled==null) scheduled = Executors.newScheduledThreadPool(4);
            final LocationService service = this;
            // Stop the location updates automatically after 7 minutes.
            autoStopLocationUpdates = scheduled.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    service.stopLocationUpdates();
                }
            }, 7, 7, TimeUnit.MINUTES);
        }
    }

    public void stopLocationUpdates(){
        // We cancel the auto stop location updates so that we dont try to stop it after it is already stopped.
        if(autoStopLocationUpdates != null) autoStopLocationUpdates.cancel(true);
        locationManager.removeUpdates(this);
        locationServiceStarted = false;
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.i(TAG, "Beacon Service onBeaconServiceConnect()");
        // Callbacks from the beacon library feed beaconsEntered; insideRegions is a separate
        // running total kept only for logging.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            // Number of beacon regions the phone is currently inside.
            int insideRegions = 0;

            @Override
            public void didEnterRegion(Region region) {
                insideRegions++;
                Log.i(TAG, "I just saw a beacon for the first time! I see " + region.getUniqueId() + ". Now inside " + insideRegions + " regions.");
                ApplicationPS.getInstance().debugNotification("didEnterBeacon", region.getUniqueId());

                // Example: entering region A twice gives a count of 2 and only the first entry
                // calls sendLocation.
                if(!beaconsEntered.containsKey(region.getUniqueId())){
                    beaconsEntered.put(region.getUniqueId(), 1);
                    ApplicationPS.getInstance().sendLocation(region.getUniqueId());
                }else{
                    beaconsEntered.put(region.getUniqueId(), beaconsEntered.get(region.getUniqueId())+1);
                    Log.i(TAG, "Now in " + beaconsEntered.get(region.getUniqueId()) + " beacons for zone " + region.getUniqueId());
                }
                // Any beacon entry ends GPS tracking, since the beacon already places the device.
                stopLocationUpdates();
            }

            @Override
            public void didExitRegion(Region region) {
                insideRegions--;

                String regionCode = region.getUniqueId();

                Log.i(TAG, "I no longer see the " + regionCode + " beacon. Now inside " + insideRegions + " regions.");
                Log.i(TAG, "In current zones? " + beaconsEntered.containsKey(regionCode));
                Log.i(TAG, "How many beacons in zone? " + beaconsEntered.get(regionCode));

                // An "onproperty" exit clears its count and reports the exit at once, whatever the
                // count is.
                if("onproperty".equals(regionCode)) {
                    beaconsEntered.remove(regionCode);
                    ApplicationPS.getInstance().exitLocation(regionCode);
                }else {
                    ApplicationPS.getInstance().debugNotification("didExitBeacon", region.getUniqueId());

                    // Clamped only on this branch, so an "onproperty" exit can leave the total
                    // negative until the next other exit.
                    if(insideRegions < 0) insideRegions = 0;


                    if(beaconsEntered.containsKey(regionCode)){
                        Log.i(TAG, "found : " + regionCode + " in current zones.");
                        // Continuing the example: the first exit from A lowers 2 to 1 and the
                        // second removes A and calls exitLocation.
                        if(beaconsEntered.get(regionCode) == 1){
                            Log.i(TAG, "Only in one beacon range for zone " + regionCode);
                            beaconsEntered.remove(regionCode);
                            ApplicationPS.getInstance().exitLocation(regionCode);
                        }else{
                            beaconsEntered.put(regionCode, beaconsEntered.get(regionCode)-1);
                        }
                    }else {
                        // An exit for a region with no recorded entry is still reported.
                        ApplicationPS.getInstance().exitLocation(regionCode);
                    }
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.i(TAG, "I have just switched from seeing/not seeing beacons: " + state);
            }
        });

        for(String s : locationZones){
            String[] zoneInfoParts = s.split("\\|");

            // Beacon fields are beacon|code|id1|id2|id3 or beacon|code|id1|id2; the code becomes
            // the region's unique id reported on entry and exit.
            if (zoneInfoParts[0].equals("beacon")){
                try {
                    // Five fields give all three identifiers (an empty major matches any value).
                    // Otherwise the first identifier is lower-cased and the third is null, so it
                    // matches any value.
                    if(zoneInfoParts.length == 5){
                        beaconManager.startMonitoringBeaconsInRegion(new Region(
                            zoneInfoParts[1],
                            Identifier.parse(zoneInfoParts[2]),
                            zoneInfoParts[3].isEmpty() ? null : Identifier.parse(zoneInfoParts[3]),
                            Identifier.parse(zoneInfoParts[4])));
                    }else{
                        beaconManager.startMonitoringBeaconsInRegion(new Region(
                            zoneInfoParts[1],
                            Identifier.parse(zoneInfoParts[2].toLowerCase()),
                            Identifier.parse(zoneInfoParts[3]),
                            null));
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Reports the first point zone containing the fix, otherwise reports the fix as "unassigned"
     * if a point lies within 5000 metres, otherwise stops GPS.
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        // Starts above the 5000 metre cutoff, so with no point zones the fix always ends in
        // stopLocationUpdates.
        float min = 100000;
        // Marks updates as running, so a fix still delivered after a stop blocks the next
        // startLocationUpdates until another stop clears the flag.
        locationServiceStarted= true;
        Log.d("New Location", "At Lat/Lng: "+ newLocation.getLatitude() +", " + newLocation.getLongitude());

        for(String s : locationZones) {
            String[] zoneInfoParts = s.split("\\|");

            // Point fields are point|code|latitude|longitude|radius; Location.distanceTo gives
            // metres, so the radius is in metres too.
            if (zoneInfoParts[0].equals("point")) {
                String code = zoneInfoParts[1];
                Double latitude = Double.valueOf(zoneInfoParts[2]);
                Double longitude = Double.valueOf(zoneInfoParts[3]);
                Double radius = Double.valueOf(zoneInfoParts[4]);

                Log.d("Point Check", "Testing against Code/Lat/Lng/Radius: " + code + ", " + latitude + ", " + longitude + ", " + radius);

                Location pointLocation = new Location("Point");
                pointLocation.setLatitude(latitude);
                pointLocation.setLongitude(longitude);
                Float distance = newLocation.distanceTo(pointLocation);
                Log.d("Point Check Result", "Distance from " + code + ": " + distance);
                // The comparison is strict: a fix exactly on the radius does not count as inside.
                if(distance < radius){
                    // we're within the current target radius. Send it back!
                    Log.d("Point Entry", "Entered location code: " + code);
                    ApplicationPS.getInstance().debugNotification("didEnterPoint", code);
                    ApplicationPS.getInstance().sendLocation(
                            code,
                            newLocation.getLatitude(),
                            newLocation.getLongitude(),
                            (double)newLocation.getAccuracy());
                    // Returning here skips the remaining zones and the unassigned report, so only
                    // one code is sent for each fix.
                    return;
                }

                // Example: nearest point 1200 metres away with radius 100 sends "unassigned";
                // nearest at 6000 metres stops updates.
                if(newLocation.distanceTo(pointLocation) < min){
                    min = newLocation.distanceTo(pointLocation);
                }
            }
        }

        // The location is too far from every point, so stop the location updates.
        if(min > 5000) stopLocationUpdates();
        else ApplicationPS.getInstance().sendLocation("unassigned", newLocation.getLatitude(), newLocation.getLongitude(), (double) newLocation.getAccuracy());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
