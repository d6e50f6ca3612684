/*
 * Collects a snapshot of device, app and settings state and posts it as JSON to the golfer's
 * appinfo endpoint. The private constructor gathers every value at once, and sendReport turns that
 * snapshot into the request body. sendReportConditionally and the success path of sendReport share
 * the "lastAppInfoReportTimestamp" preference, stored in seconds, which limits automatic reports
 * to one per 24 hours.
 */
package com.tordeno.android.golfer.resource.models;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.afollestad.assent.Assent;
import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private String triggeredBy;
    private String deviceModel;
    private String osVersion;
    private String appVersion;
    private String appBuildNumber;
    private Boolean locationServicesEnabled;
    private String locationServicesType;
    private Long configCreatedAt;
    private Long locationConfigCreatedAt;
    private Boolean debugModeEnabled;
    private Boolean bluetoothEnabled;
    private Boolean pushNotificationsEnabled;

    /**
     * ctx must be an Activity, because it is cast to one for the permission check further down; an
     * application or service context throws ClassCastException.
     */
    private AppInfo(Context ctx, String triggeredBy) {

        this.triggeredBy = triggeredBy;
        this.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;

        try {
            // If this throws, the catch only logs it, so appVersion and appBuildNumber stay null
            // and Android's JSONObject.put leaves those keys out of the report.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            this.appVersion = pInfo.versionName;
            this.appBuildNumber = Integer.valueOf(pInfo.versionCode).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("mypreferences", Context.MODE_PRIVATE);

        // Absent keys fall back to false and 0, so a fresh install reports debug off and both
        // config times as 0.
        this.debugModeEnabled = sharedpreferences.getBoolean("debug_mode_on", false);
        this.configCreatedAt = sharedpreferences.getLong("config_created_at", 0);
        this.locationConfigCreatedAt = sharedpreferences.getLong("location_config_created_at", 0);

        try {
            // A device without Bluetooth returns a null adapter, and any exception from the query
            // is also reported as disabled.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.bluetoothEnabled = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        } catch (Exception ex) {
            this.bluetoothEnabled = false;
        }

        // If a provider check throws, including when no LocationManager is returned, that provider
        // simply counts as off.
        LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        this.locationServicesEnabled = (gps_enabled || network_enabled);

        Assent.setActivity((Activity)ctx, (Activity)ctx);

        // Builds a comma-joined summary: fine permission with GPS on and network off gives
        // "FINE,GPS,NOWIFI", while no permission and both off gives "NONE,NOGPS,NOWIFI".
        this.locationServicesType = "NONE";
        if (Assent.isPermissionGranted("android.permission.ACCESS_FINE_LOCATION")) {
            this.locationServicesType = "FINE";
        }
        this.locationServicesType += (gps_enabled) ?",GPS" : ",NOGPS";
        this.locationServicesType += (network_enabled) ?",WIFI" : ",NOWIFI";

        this.pushNotificationsEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();

    }

    /**
     * Always sends, whatever the daily limit. triggeredBy goes out unchanged as "triggered_by",
     * and the daily check passes "daily_auto".
     */
    public static void sendReport(Context ctx, String triggeredBy ) {

        AppInfo info = new AppInfo(ctx, triggeredBy);

        WebRequest request = new WebRequest(ctx, ApplicationPS.sharedInstance.getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String s) {
                // A failed report stores no time, so the next check sends it again.
                if (didError) {
                    return;
                }
                // Stored in seconds, the same unit sendReportConditionally compares against.
                long timeStampSeconds = System.currentTimeMillis()/1000;
                SharedPreferences sharedpreferences = context.getSharedPreferences("mypreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putLong("lastAppInfoReportTimestamp", timeStampSeconds);
                editor.commit();
            }
        };

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("triggered_by", info.triggeredBy);
            requestJson.put("device_model", info.deviceModel);
            requestJson.put("os_version", info.osVersion);
            requestJson.put("app_version", info.appVersion);
            requestJson.put("app_build_number", info.appBuildNumber);
            requestJson.put("location_services_enabled", info.locationServicesEnabled);
            requestJson.put("location_services_type", info.locationServicesType);
            requestJson.put("push_notifications_enabled", info.pushNotificationsEnabled);
            requestJson.put("config_created_at", info.configCreatedAt);
            requestJson.put("location_config_created_at", info.locationConfigCreatedAt);
            requestJson.put("debug_mode_enabled", info.debugModeEnabled);
            requestJson.put("bluetooth_enabled", info.bluetoothEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: golfer ID 17 gives "golfers/17/appinfo".
        String path = String.format("golfers/%s/appinfo", Common.getGolferID(ctx));
        request.execute(path, "true", "post", requestJson.toString());
    }

    public static void sendReportConditionally(Context ctx) {

        // Send a report once a day automatically

        long minutesBetweenReports = 24 * 60;
        SharedPreferences sharedpreferences = ctx.getSharedPreferences("mypreferences", Context.MODE_PRIVATE);
        long lastReportTimestamp = sharedpreferences.getLong("lastAppInfoReportTimestamp", 0);
        long timeStampSeconds = System.currentTimeMillis()/1000;
        // The window is 24 * 60 * 60 = 86400 seconds. With no stored timestamp the default of 0
        // lets any current time pass, so the first call always sends. After a report at 1000000,
        // the next is allowed only once the time passes 1086400.
        if (timeStampSeconds > lastReportTimestamp + (60 * minutesBetweenReports)) {
            sendReport(ctx,"daily_auto");
        }

    }
}
