/*
 * Holds process-wide configuration and routes location events for the app as its Application
 * subclass. On creation it stores itself in sharedInstance, reads flags from plain preferences and
 * the golfer's organization and groups from secure preferences, parses the bundled raw JSON
 * config, and then starts an asynchronous remote fetch that replaces the config only when a
 * non-empty object comes back, announcing it with a local broadcast. getBool, getStringJ,
 * getStringArray and getDictionary resolve a key by checking experienceConfig, then the
 * organization's sub-object, then top-level config, and fall back to resources or null. The
 * location methods start the location services and send region codes to the server under the
 * current golfer ID.
 */
package com.tordeno.android.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tordeno.android.golfer.R;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.HIDMobileAccess;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.util.WebRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Application, so the system creates one per process; other code reaches it
 * through getInstance().
 */
public class ApplicationPS extends MultiDexApplication {

    static final String TAG = "ApplicationPS";

    /**
     * Starts as the parsed raw/config resource and is replaced wholesale by a non-empty remote
     * config; most lookups below read it.
     */
    public JSONObject config;
    /**
     * Filled from raw/config_locations or the remote location config, and loaded at startup only
     * when PacesetterEnableSlowLocations is true; read by getLocationArray and getLocationZones.
     */
    public JSONObject locationConfig;
    /**
     * Loaded from preferences in onCreate; it picks the test.json or prod.json endpoints and gates
     * debugNotification.
     */
    public Boolean debugEnabled = false;

    /**
     * Checked first by the lookup methods and skipped while null, so a key here overrides both
     * organization and top-level config.
     */
    public JSONObject experienceConfig;

    /**
     * Set only when a remote config is actually applied; while null, getConditionalRemoteConfig
     * treats the age as measured from 0 and always refetches.
     */
    public Date remoteConfigAsOf;
    /**
     * Same role as remoteConfigAsOf for the location config, read by getConditionalLocationConfig.
     */
    public Date remoteLocationConfigAsOf;

    /**
     * Set to true when a remote config replaces the bundled one; nothing here sets it back to
     * false.
     */
    public Boolean isRemoteConfig = false;

    /**
     * Read in onCreate and read again in initLocation, so an opt-in saved after launch takes
     * effect on the next initLocation call.
     */
    public Boolean passiveOptin = false;
    public Boolean passiveAsked = false;

    public String currentGolferGroups;
    /**
     * Used as the key of a per-organization sub-object inside config by the lookup methods.
     */
    public String currentOrganizationCode;

    /**
     * Assigned in onCreate; static callers get null if they run before that.
     */
    public static ApplicationPS sharedInstance;
    public static ApplicationPS getInstance(){
        return sharedInstance;
    }

    /**
     * The order matters: the organization code must be loaded before getLocalConfig, because
     * getBool inside it reads currentOrganizationCode, and the local config must be parsed before
     * the flag checks so they have a config to read.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        sharedInstance = this;

        SharedPreferences sharedpreferences = getSharedPreferences("mypreferences",MODE_PRIVATE);
        debugEnabled = sharedpreferences.getBoolean("debug_mode_on", false);
        passiveOptin = sharedpreferences.getBoolean("passive_opt_in", false);
        passiveAsked = sharedpreferences.getBoolean("passive_asked", false);

        SecurePreferences securePreferences = new SecurePreferences(this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        getInstance().currentGolferGroups = securePreferences.getString("group_list");
        getInstance().currentOrganizationCode = securePreferences.getString("organization_code");

        // The bundled config is parsed synchronously, so lookups have values at once;
        // getRemoteConfig only starts a request and replaces config later when its response
        // arrives.
        getLocalConfig();
        getRemoteConfig();

        // This decides from whatever config is set at this moment; when true the remote location
        // config is fetched in addition to the bundled one loaded by getLocalConfig.
        if (getInstance().getBool("PacesetterEnableSlowLocations", R.bool.false_value)) {
            getInstance().getLocationConfig();
        }

    }

    /**
     * Reads the raw resource named config into a string in 1024-character chunks as UTF-8 and
     * parses it into config. An IOException or JSONException is only printed, leaving config as it
     * was (null on first launch), and the lookups then fall back to resources.
     */
    public void getLocalConfig() {
        try {

            InputStream is = this.getResources().openRawResource(this.getResources().getIdentifier("raw/config", "raw", this.getPackageName()));
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closing in finally releases the resource stream even when a read fails midway.
                is.close();
            }
            String jsonString = writer.toString();

            sharedInstance.config = new JSONObject(jsonString);

            // getBool here reads the config parsed just above, so the flag value in the bundled
            // raw/config decides whether the location file is loaded.
            if (getBool("PacesetterEnableSlowLocations", R.bool.false_value)) {

                // Same chunked read as above, applied to the raw resource named config_locations.
                InputStream slis = this.getResources().openRawResource(this.getResources().getIdentifier("raw/config_locations", "raw", this.getPackageName()));
                Writer slwriter = new StringWriter();
                char[] slbuffer = new char[1024];
                try {
                    Reader slreader = new BufferedReader(new InputStreamReader(slis, "UTF-8"));
                    int n;
                    while ((n = slreader.read(slbuffer)) != -1) {
                        slwriter.write(slbuffer, 0, n);
                    }
                } finally {
                    slis.close();
                }
                String sljsonString = slwriter.toString();

                sharedInstance.locationConfig = new JSONObject(sljsonString);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refetches only when the last applied remote config is over six hours old (21,600,000 ms).
     * For example, a config applied 5 hours ago gives 18,000,000 ms and is kept. Because
     * remoteConfigAsOf changes only on a successful apply, a failed or empty response lets the
     * next call try again.
     */
    public void getConditionalRemoteConfig() {
        long remoteConfigAsOfTime = 0;
        if(sharedInstance.remoteConfigAsOf != null) {
            remoteConfigAsOfTime = sharedInstance.remoteConfigAsOf.getTime();
        }
        long currentTimeInMiliseconds = new Date().getTime();

        // refresh every 6 hours
        if (currentTimeInMiliseconds - remoteConfigAsOfTime > 1000 * 60 * 60 * 6) {
            Log.d("ApplicationPS", "remote config being refreshed.");
            this.getRemoteConfig();
        }
        else {
            Log.d("ApplicationPS", "remote config not refreshed.");
        }
    }

    /**
     * Same check with a 72-hour window (259,200,000 ms, still within int range) against
     * remoteLocationConfigAsOf. It does not check PacesetterEnableSlowLocations, so calling it
     * fetches the location config whatever that flag says.
     */
    public void getConditionalLocationConfig() {
        long remoteConfigAsOfTime = 0;
        if(sharedInstance.remoteLocationConfigAsOf != null) {
            remoteConfigAsOfTime = sharedInstance.remoteLocationConfigAsOf.getTime();
        }
        long currentTimeInMiliseconds = new Date().getTime();

        // refresh every 72 hours
        if (currentTimeInMiliseconds - remoteConfigAsOfTime > 1000 * 60 * 60 * 72) {
            Log.d("ApplicationPS", "remote config being refreshed.");
            this.getLocationConfig();
        }
        else {
            Log.d("ApplicationPS", "remote config not refreshed.");
        }
    }

    /**
     * Expects a response shaped like {"config":{...},"timestamp":n}. The timestamp is saved under
     * config_created_at, and the config is applied, flagged remote, time-stamped and broadcast as
     * RemoteConfigLoaded only when it is present and not empty.
     */
    public void getRemoteConfig() {

        WebRequest request = new WebRequest(this, getString(R.string.api_base_url))
        {
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                JSONObject aConfig = null;
                try {
                    JSONObject obj = new JSONObject(result);
                    // aConfig is assigned before the timestamp is read, so a response with config
                    // but no timestamp still applies the config while the saved timestamp stays
                    // unchanged.
                    aConfig = obj.getJSONObject("config");
                    long timestamp = obj.getLong("timestamp");

                    SharedPreferences sharedpreferences = getSharedPreferences("mypreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    editor.putLong("config_created_at", timestamp);

                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty object or an unparsable response leaves the current config in place, so
                // the bundled values keep working.
                if(aConfig != null && !aConfig.toString().equals("{}")) {
                    sharedInstance.config = aConfig;
                    sharedInstance.isRemoteConfig = true;
                    sharedInstance.remoteConfigAsOf = new Date();
                    Log.d("json config", sharedInstance.config.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RemoteConfigLoaded"));
                }
            }
        };

        // The client ID from Common becomes part of the path, and debug mode switches to the test
        // file.
        if (debugEnabled) {
            request.execute("clients/" + Common.getClientID(this) + "/config/test.json", "false", "GET");
        }
        else {
            request.execute("clients/" + Common.getClientID(this) + "/config/prod.json", "false", "GET");
        }
    }

    /**
     * Mirrors getRemoteConfig for the location file, saving location_config_created_at, setting
     * remoteLocationConfigAsOf and broadcasting RemoteLocationConfigLoaded. It does not touch
     * isRemoteConfig or config.
     */
    public void getLocationConfig() {
        WebRequest request = new WebRequest(this, getString(R.string.api_base_url))
        {
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                JSONObject aConfig = null;
                try {
                    JSONObject obj = new JSONObject(result);
                    aConfig = obj.getJSONObject("config");
                    long timestamp = obj.getLong("timestamp");

                    SharedPreferences sharedpreferences = getSharedPreferences("mypreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    editor.putLong("location_config_created_at", timestamp);

                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(aConfig != null && !aConfig.toString().equals("{}")) {
                    sharedInstance.locationConfig = aConfig;
                    sharedInstance.remoteLocationConfigAsOf = new Date();
                    Log.d("json location config", sharedInstance.locationConfig.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RemoteLocationConfigLoaded"));
                }
            }
        };

        if (debugEnabled) {
            request.execute("clients/" + Common.getClientID(this) + "/config/locations/test.json", "false", "GET");
        }
        else {
            request.execute("clients/" + Common.getClientID(this) + "/config/locations/prod.json", "false", "GET");
        }
    }

    /**
     * Posts one analytics event with the client and golfer IDs attached; the response is only
     * logged.
     */
    public void logEvent(String eventName, String params){

        WebRequest request = new WebRequest(this, getString(R.string.api_base_url))
        {
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                Log.d("Event", "Logged");
            }
        };

        JSONObject event = new JSONObject();
        try {
            event.put("event_name", eventName);
            // params is stored as a plain string value, not as a nested JSON object.
            event.put("params", params);
            event.put("client_id", Common.getClientID(this));
            event.put("golfer_id", Common.getGolferID(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

       request.execute("golfers/analytics/secure", "true", "POST", event.toString());
    }

    /**
     * Resolution order is experienceConfig, then the organization's sub-object, then top-level
     * config, then the boolean resource. For example, with organization ABC and config
     * {"ABC":{"X":true},"X":false}, X resolves to true. The organization level is not gated by
     * PacesetterEnableOrganizations here. A value that is not a boolean throws at the first level
     * that has the key and jumps straight to the resource, skipping later levels.
     */
    public Boolean getBool(String stringID , int resID){

        try {

            if(experienceConfig != null && experienceConfig.has(stringID)) {
                return experienceConfig.getBoolean(stringID);
            }

            String golferOrganization = sharedInstance.currentOrganizationCode;

            if(sharedInstance.config != null && sharedInstance.config.optJSONObject(golferOrganization) != null && sharedInstance.config.getJSONObject(golferOrganization).has(stringID)) {
                return sharedInstance.config.getJSONObject(golferOrganization).getBoolean(stringID);
            }

            if(sharedInstance.config != null && sharedInstance.config.has(stringID)) {
                return sharedInstance.config.getBoolean(stringID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getInstance().getResources().getBoolean(resID);
    }

    /**
     * Same order as getBool, except the organization sub-object is consulted only when
     * PacesetterEnableOrganizations resolves to true. A JSON error at any level returns the string
     * resource.
     */
    public String getStringJ(String stringID , int resID){

        try {
            if(experienceConfig != null && experienceConfig.has(stringID)) {
               return experienceConfig.getString(stringID);
            }

            boolean enableOrganizations = getInstance().getBool("PacesetterEnableOrganizations", R.bool.false_value);
            if(enableOrganizations) {

                String golferOrganization = sharedInstance.currentOrganizationCode;

                if (sharedInstance.config != null && sharedInstance.config.optJSONObject(golferOrganization) != null && sharedInstance.config.getJSONObject(golferOrganization).has(stringID)) {
                    return sharedInstance.config.getJSONObject(golferOrganization).getString(stringID);
                }
            }

            if(sharedInstance.config != null && sharedInstance.config.has(stringID)) {
                return sharedInstance.config.getString(stringID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getInstance().getResources().getString(resID);
    }

    /**
     * Flattens config.PacesetterGroupConfig[membership] into "key|value" strings in the order
     * names() gives, e.g. {"a":1,"b":"x"} becomes ["a|1","b|x"]. experienceConfig and organization
     * sub-objects are not consulted, and a missing group object or membership falls back to the
     * resource array.
     */
    public String[] getSettingsArray(String membership, int resID){
        try {
            JSONObject groupConfig = sharedInstance.config.getJSONObject("PacesetterGroupConfig");
            JSONObject finalSettings = groupConfig.getJSONObject(membership);
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < finalSettings.length(); i++) {
                String key = finalSettings.names().getString(i);
                list.add(key + "|" + finalSettings.get(key));
            }

            return list.toArray(new String[list.size()]);
        } catch (JSONException e){
            e.printStackTrace();
            return this.getResources().getStringArray(resID);
        }
    }

    /**
     * Reads only locationConfig and catches every Exception, so a missing or wrongly typed value
     * falls through to the resource fallback.
     */
    public String[] getLocationArray(String stringID, int resID){
        try {
            if(locationConfig != null && locationConfig.has(stringID)) {
                JSONArray arr = locationConfig.getJSONArray(stringID);
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getString(i));
                }

                return list.toArray(new String[list.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With resID 0 the result is an empty array. A resource whose entry name contains
        // "sections" is read as an integer and gives an array of that many nulls, e.g. 3 gives
        // String[3] of nulls. Any other resource is read as a string array.
        if(resID != 0) {
            if(this.getResources().getResourceEntryName(resID).contains("sections")){
                return new String[this.getResources().getInteger(resID)];
            } else {
                return this.getResources().getStringArray(resID);
            }
        } else {
            List<String> list = new ArrayList<String>();
            return list.toArray(new String[0]);
        }
    }

    /**
     * stringID may be "top", "top|sub" or "top|sub|index". At the top level, "a|b|2" reads
     * config["a"]["b"][2] as an array of strings. The experience and organization levels use at
     * most the first two parts. getJSONObject and getJSONArray throw rather than return null, so a
     * missing key reaches the resource fallback through the catch.
     */
    public String[] getStringArray(String stringID, int resID){

        try {
            String[] stringIDParts = stringID.split("\\|");

            String topKey = stringIDParts[0];

            // An experience entry wins over config, and its array elements are read with
            // getString.
            if(experienceConfig != null && experienceConfig.has(topKey)) {
                JSONArray arr;
                if(stringIDParts.length > 1) {
                    JSONObject section = experienceConfig.getJSONObject(topKey);
                    arr = section.getJSONArray(stringIDParts[1]);
                } else {
                    arr = experienceConfig.getJSONArray(topKey);
                }
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getString(i));
                }

                return list.toArray(new String[list.size()]);
            }

            boolean enableOrganizations = getInstance().getBool("PacesetterEnableOrganizations", R.bool.false_value);
            // The organization level applies only when PacesetterEnableOrganizations resolves to
            // true, as in getStringJ.
            if(enableOrganizations) {
                String golferOrganization = sharedInstance.currentOrganizationCode;

                if (sharedInstance.config != null && sharedInstance.config.optJSONObject(golferOrganization) != null && sharedInstance.config.getJSONObject(golferOrganization).has(topKey)) {
                    JSONArray arr;
                    if(stringIDParts.length > 1) {
                        JSONObject section = sharedInstance.config.getJSONObject(golferOrganization).getJSONObject(topKey);
                        arr = section.getJSONArray(stringIDParts[1]);
                    } else {
                        arr = sharedInstance.config.getJSONObject(golferOrganization).getJSONArray(topKey);
                    }
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.getString(i));
                    }
                    return list.toArray(new String[list.size()]);
                }
            }

            // Splits stringID again; the parts match stringIDParts and pick which config shape to
            // read.
            String[] splitStr = stringID.split("\\|");

            if(splitStr.length == 2) {
                if (sharedInstance.config != null && sharedInstance.config.getJSONObject(splitStr[0]) != null
                        && sharedInstance.config.getJSONObject(splitStr[0]).getJSONArray(splitStr[1]) != null) {
                    JSONArray arr = sharedInstance.config.getJSONObject(splitStr[0]).getJSONArray(splitStr[1]);
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.getString(i));
                    }
                    return list.toArray(new String[list.size()]);
                }
            }
            else if(splitStr.length > 2) {
                if (sharedInstance.config != null && sharedInstance.config.getJSONObject(splitStr[0]) != null
                        && sharedInstance.config.getJSONObject(splitStr[0]).getJSONArray(splitStr[1]) != null
                        && sharedInstance.config.getJSONObject(splitStr[0]).getJSONArray(splitStr[1]).getJSONArray(Integer.parseInt(splitStr[2])) != null) {

                    JSONArray arr = sharedInstance.config.getJSONObject(splitStr[0]).getJSONArray(splitStr[1]).getJSONArray(Integer.parseInt(splitStr[2]));
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.getString(i));
                    }
                    return list.toArray(new String[list.size()]);
                }
            } else {
                if (sharedInstance.config != null && sharedInstance.config.getJSONArray(stringID) != null) {
                    JSONArray arr = sharedInstance.config.getJSONArray(stringID);
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.getString(i));
                    }
                    return list.toArray(new String[list.size()]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same fallback rules as getLocationArray: an empty array for resID 0, an array of nulls
        // for a sections integer, and otherwise the string array.
        if(resID != 0) {
            if(this.getResources().getResourceEntryName(resID).contains("sections")){
                return new String[this.getResources().getInteger(resID)];
            } else {
                return this.getResources().getStringArray(resID);
            }
        } else {
            List<String> list = new ArrayList<String>();
            return list.toArray(new String[0]);
        }
    }

    /**
     * Entries are "name|id|FBReminderHole|FBReminderPosition|FBReminderMenuName|FBReminderMenuCode"
     * (the round's F&B reminder reads the menu columns). PacesetterCourseIDs is read by the
     * same index as PacesetterCourseNames, and each ID needs an object in PacesetterCourseConfig;
     * any gap throws and the whole result falls back to R.array.courses.
     */
    public String[] getCoursesArray(){
        try {
            if(sharedInstance.config!=null && sharedInstance.config.getJSONArray("PacesetterCourseNames") != null
                    && sharedInstance.config.getJSONArray("PacesetterCourseIDs") != null
                    && sharedInstance.config.getJSONObject("PacesetterCourseConfig") != null) {

                JSONArray courseNames = sharedInstance.config.getJSONArray("PacesetterCourseNames");
                JSONArray courseIDs = sharedInstance.config.getJSONArray("PacesetterCourseIDs");
                JSONObject courseConfigs = sharedInstance.config.getJSONObject("PacesetterCourseConfig");
                List<String> list = new ArrayList<String>();
                // The loop is bounded by the number of names, so extra IDs are ignored.
                for (int i = 0; i < courseNames.length(); i++) {
                    String name = courseNames.getString(i);
                    String id = courseIDs.getString(i);

                    JSONObject config = courseConfigs.getJSONObject(id);

                    // The hole and position use getString and must exist, but the menu name and
                    // code use optString, so missing ones become empty fields, e.g. "N|I|H|P||".
                    list.add(name + "|" + id + "|" + config.getString("FBReminderHole") + "|" + config.getString("FBReminderPosition")
                            + "|" + config.optString("FBReminderMenuName") + "|" + config.optString("FBReminderMenuCode"));
                }

                return list.toArray(new String[list.size()]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.getResources().getStringArray(R.array.courses);
    }

    /**
     * PacesetterEnableSlowLocations picks the source: when off, zones come from config; when on,
     * from locationConfig. Non-beacon zones become "type|code|latitude|longitude|radius". If the
     * chosen object is null, the check fails and the location_zones resource, looked up by name,
     * is returned.
     */
    public String[] getLocationZones(){
        try {
            if(!getBool("PacesetterEnableSlowLocations", R.bool.false_value)) {
                if (sharedInstance.config != null && sharedInstance.config.getJSONArray("PacesetterLocationZones") != null) {
                    JSONArray ar = sharedInstance.config.getJSONArray("PacesetterLocationZones");
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);

                        if (!obj.getString("type").equals("beacon")) {
                            list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("latitude") + "|" + obj.getString("longitude") + "|" + obj.getString("radius"));
                        } else {

                            Log.d("json", obj.getString("type"));
                            // Beacon entries are "type|code|uuid|major|minor". With only major the
                            // entry has four fields; with only minor the major field is left empty.
                            if (obj.has("minor") && obj.has("major")) {
                                list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("uuid") + "|" + obj.getInt("major") + "|" + obj.getInt("minor"));
                            }
                            else if (obj.has("minor")) {
                                list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("uuid") + "||" + obj.getInt("minor"));
                            } else {
                                // A beacon with neither minor nor major throws here, and that one
                                // entry sends the whole result to the resource fallback.
                                list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("uuid") + "|" + obj.getInt("major"));
                            }
                        }
                    }

                    return list.toArray(new String[list.size()]);
                }
            } else {
                // Unlike the branch above, this one reads the separately loaded location config,
                // so zones there need no copy in the main config.
                if (sharedInstance.locationConfig != null && sharedInstance.locationConfig.getJSONArray("PacesetterLocationZones") != null) {
                    JSONArray ar = sharedInstance.locationConfig.getJSONArray("PacesetterLocationZones");
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);

                        if(!obj.getString("type").equals("beacon")) {
                            Log.d("json", obj.getString("type") + ": " + obj.getString("code"));
                            list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("latitude") + "|" + obj.getString("longitude") + "|" + obj.getString("radius"));
                        } else {

                            Log.d("json", obj.getString("type"));
                            if (obj.has("minor") && obj.has("major")) {
                                list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("uuid") + "|" + obj.getInt("major") + "|" + obj.getInt("minor"));
                            }
                            else if (obj.has("minor")) {
                                list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("uuid") + "||" + obj.getInt("minor"));
                            } else {
                                list.add(obj.getString("type") + "|" + obj.getString("code") + "|" + obj.getString("uuid") + "|" + obj.getInt("major"));
                            }
                        }
                    }

                    return list.toArray(new String[list.size()]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this.getResources().getStringArray(this.getResources().getIdentifier("location_zones", "array", this.getPackageName()));
    }

    /**
     * Uses the same order as getStringJ but returns the section object itself. JSON errors are
     * swallowed without logging, and null means no level has the section, so callers must handle
     * null.
     */
    public JSONObject getDictionary(String sectionName) {

        try {

            if(experienceConfig != null && experienceConfig.has(sectionName)) {
               return experienceConfig.getJSONObject(sectionName);
            }

            boolean enableOrganizations = getInstance().getBool("PacesetterEnableOrganizations", R.bool.false_value);
            if(enableOrganizations) {

                String golferOrganization = sharedInstance.currentOrganizationCode;

                if (sharedInstance.config != null && sharedInstance.config.optJSONObject(golferOrganization) != null && sharedInstance.config.getJSONObject(golferOrganization).has(sectionName)) {
                    return sharedInstance.config.getJSONObject(golferOrganization).getJSONObject(sectionName);
                }
            }

            if(sharedInstance.config != null && sharedInstance.config.has(sectionName)) {
                return sharedInstance.config.getJSONObject(sectionName);
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * HIDMobileAccess.getInstance is called only for its side effect, and only when secure
     * preferences hold a non-empty invitation code; the returned instance is discarded.
     */
    public void initHIDMobileAccess(Context context) {

        SecurePreferences securePreferences = new SecurePreferences(context, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        String hidInvitationCode = securePreferences.getString("hid_invitation_code");

        if(hidInvitationCode != null && !hidInvitationCode.isEmpty()) {
            HIDMobileAccess.getInstance(context);
        }

    }
    
    /**
     * The foreground LocationService is started on every call, and PassiveLocationService only if
     * the freshly reread opt-in is true. Calling startService for an already running service
     * delivers another start rather than creating a second one.
     */
    public void initLocation() {
        Log.i(TAG, "initLocation called");

        SharedPreferences sharedpreferences = getSharedPreferences("mypreferences",MODE_PRIVATE);
        passiveOptin = sharedpreferences.getBoolean("passive_opt_in", false);

        startService(new Intent(this, LocationService.class));
        if(passiveOptin) {
            startService(new Intent(this, PassiveLocationService.class));
            Log.i(TAG, "location started, passive started");
        } else {
            Log.i(TAG, "only location started, no passive");
        }
    }

    /**
     * Does nothing unless debug mode is on. The fixed ID 2 means each debug notification replaces
     * the previous one instead of stacking.
     */
    public void debugNotification(String title, String message){
        if(debugEnabled) {
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
            Integer notificationID = 2;

    // build notification
            Notification n  = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setAutoCancel(false)
                    .setContentText(message).build();

            mNotificationManager.notify(notificationID, n);
        }
    }

    /**
     * Codes containing "passive" in any case (e.g. "PassiveZone") only start
     * PassiveLocationService and send nothing to the server. Any other code starts LocationService
     * and posts the code through sendLocation.
     */
    public void didEnterRegion(String code) {
        this.debugNotification("didEnterRegion", code);

        Log.i(TAG, "didEnterRegion: " + code);
        if(!code.toLowerCase().contains("passive")) {
            startService(new Intent(this, LocationService.class));
            sendLocation(code);
        } else {
            startService(new Intent(this, PassiveLocationService.class));
        }
    }

    /**
     * Only logs and shows a debug notification; the server hears of an exit only through
     * exitLocation.
     */
    public void didExitRegion(String code) {

        Log.i(TAG, "didExitRegion: " + code);
        this.debugNotification("didExitRegion", code);

    }

    /**
     * Sends only the zone code, using a put request, to the same golfer location path that
     * sendLocation posts to. Any exception while building or starting the request is swallowed
     * silently.
     */
    public void exitLocation(String code) {

        Log.i(TAG, "exitLocation (will send location): " + code);

        String golferID = Common.getGolferID(this);

        // Without a golfer ID (none after sign-out) nothing is sent.
        if(golferID != null && !golferID.equals("")) {

            try {

                JSONObject location = new JSONObject();
                location.put("code", code);

                WebRequest webRequest = new WebRequest(this, getString(R.string.api_base_url)) {

                    public void onPostExecute(String result)
                    {
                        Log.i("Result:", result);
                    }

                };

                String locationURL = String.format("golfers/%s/location", golferID);

                webRequest.execute(locationURL, "true", "put", location.toString());
            }
            catch (Exception ex) {

            }
        }

    }
    
    /**
     * Sends the code with no coordinates or accuracy.
     */
    public void sendLocation(String code) {
        this.sendLocation(code, null, null, null);
    }

    /**
     * Adds latitude and longitude together only when latitude is non-null, and adds accuracy
     * independently. For example, ("X", 1.0, 2.0, null) sends
     * {"code":"X","latitude":1.0,"longitude":2.0}. Nothing is sent without a golfer ID.
     */
    public void sendLocation(String code, Double latitude, Double longitude, Double accuracy) {

        Log.i(TAG, "sendLocation called: " + code + " (" + latitude + " " + longitude + ")");

        String golferID = Common.getGolferID(this);

        if(golferID != null && !golferID.equals("")) {
            try {

                JSONObject location = new JSONObject();

                location.put("code", code);
                if(latitude != null) {
                    location.put("latitude", latitude);
                    location.put("longitude", longitude);
                }
                if(accuracy != null) {
                    location.put("accuracy", accuracy);
                }

                WebRequest webRequest = new WebRequest(this, getString(R.string.api_base_url)) {

                    public void onPostExecute(String result)
                    {
                        Log.i("Result:", result);
                    }

                };

                String locationURL = String.format("golfers/%s/location", golferID);

                webRequest.execute(locationURL, "true", "post", location.toString());

            } catch (Exception e) {
                // Failures are logged under this tag instead of being rethrown to the region
                // callbacks.
                Log.e("ProximityIntentReceiver", "Fence error", e);
            }

        }
    }

}
