/*
 * Fetches a bookable resource and its weekly schedule, and posts a request to reserve one.
 * getResourceForId parses the reply into a Resource, building each schedule entry with
 * ResourceDay, and hands the result to the caller's callback. requestResourceWithSize sends party
 * size, type, caddie choice, notes, time and confirmation, and reports only whether the request
 * failed. Both run through WebRequest and answer in its onPostExecute.
 */
package com.tordeno.android.golfer.resource.models;

import android.content.Context;
import android.util.Log;

import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resource {

    // WebRequest Delegate Interfaces
    public interface GetResourceCallback { void callback(Resource resource); }
    /**
     * Receives null on success and an error message otherwise.
     */
    public interface RequestResourceCallback { void callback(String error); }

    public String resourceName;
    public String resourceID;
    public Integer minLeadDays;
    public String resourceType;
    public String resourceNotesPlaceholder;
    public String picturePath;
    public String resourceDetails;
    public ArrayList<ResourceDay> resourceDays = new ArrayList<>();

    /**
     * The callback always fires, even when the reply cannot be parsed; a bad root leaves every
     * field null and resourceDays empty. Parsing stops at the first missing or mistyped field, so
     * later fields stay null while earlier ones keep their values.
     */
    public static void getResourceForId(String resourceID, Context ctx, GetResourceCallback resourceCallback) {

        WebRequest request = new WebRequest(ctx, ApplicationPS.sharedInstance.getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String s) {

                Log.i("Result:", s);

                Resource resource = new Resource();

                JSONObject jsonRoot;
                JSONObject jsonRes = null;
                try {
                    jsonRoot = new JSONObject(s);
                    jsonRes = jsonRoot.getJSONObject("resource");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonRes != null) {

                    try {

                        resource.resourceName = jsonRes.getString("resource_name");
                        resource.resourceID = jsonRes.getString("client_resource_id");
                        // getInt throws if min_lead_days is absent or not numeric, which skips
                        // every field after it.
                        resource.minLeadDays = jsonRes.getInt("min_lead_days");
                        resource.resourceType = jsonRes.getString("resource_type");

                        // A JSON null reads back as the text "null", which becomes an empty
                        // string, so these three fields are never null once parsing gets this far.
                        if (jsonRes.getString("resource_details") != null && !jsonRes.getString("resource_details").equals("null")) {
                            resource.resourceDetails = jsonRes.getString("resource_details");
                        } else {
                            resource.resourceDetails = "";
                        }

                        if (jsonRes.getString("resource_notes_placeholder") != null && !jsonRes.getString("resource_notes_placeholder").equals("null")) {
                            resource.resourceNotesPlaceholder = jsonRes.getString("resource_notes_placeholder");
                        }
                        else {
                            resource.resourceNotesPlaceholder = "";
                        }

                        if (jsonRes.getString("picture_path") != null && !jsonRes.getString("picture_path").equals("null")) {
                            resource.picturePath = jsonRes.getString("picture_path");
                        }
                        else {
                            resource.picturePath = "";
                        }

                        // An entry that fails in ResourceDay ends the loop, keeping only the days
                        // read before it.
                        JSONArray resourceDaysJson = jsonRes.getJSONArray("schedule_details");
                        for (int i = 0; i < resourceDaysJson.length(); i++) {
                            JSONObject resDayJson = resourceDaysJson.getJSONObject(i);
                            ResourceDay resourceDay = ResourceDay.resourceDayWithJSON(resDayJson);
                            resource.resourceDays.add(resourceDay);
                        }

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resourceCallback.callback(resource);
            }
        };

        // Example: client "C1" and resource "R9" give "clients/C1/resource/R9".
        String path = String.format("clients/%s/resource/%s", Common.getClientID(ctx), resourceID);
        request.execute(path, "true", "get");

    }


    /**
     * caddie is unboxed below, so it must not be null; it is sent as the text "Yes" or "No". The
     * other values are sent as given, and Android's JSONObject.put leaves out any key whose value
     * is null.
     */
    public static void requestResourceWithSize(Context ctx, String partySize, String type, Boolean caddie, String notes, String resID, String timeDate, String confirmation, RequestResourceCallback requestResourceCallback) {

        WebRequest request = new WebRequest(ctx, ApplicationPS.sharedInstance.getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String s) {

                Log.i("Result:", s);

                // Only the error flag reaches the caller; the response body is logged but never
                // parsed.
                if (didError) {
                    requestResourceCallback.callback("error sending event request");
                }
                else {
                    requestResourceCallback.callback(null);
                }
            }
        };

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("size", partySize);
            requestJson.put("notes", notes);
            requestJson.put("confirmation", confirmation);
            requestJson.put("time_date", timeDate);
            requestJson.put("type", type);
            requestJson.put("caddie", caddie ? "Yes" : "No");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String path = String.format("golfers/%s/resourcerequest/%s", Common.getGolferID(ctx), resID);
        request.execute(path, "true", "post", requestJson.toString(), "true");

    }


}
