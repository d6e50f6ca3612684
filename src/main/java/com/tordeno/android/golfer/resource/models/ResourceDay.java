/*
 * Turns one schedule_details entry into a ResourceDay. The day is marked inactive when either time
 * reads "inactive" in any case, and days are numbered Sunday 1 through Saturday 7, the same values
 * as java.util.Calendar's day constants.
 */
package com.tordeno.android.golfer.resource.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDay {

    public String dayOfWeek;
    public String startTime;
    public String stopTime;
    public Boolean active;
    public Integer dayNum;

    /**
     * A missing day_of_week, start_time or stop_time throws JSONException to the caller.
     */
    public static ResourceDay resourceDayWithJSON(JSONObject json) throws JSONException {

        ResourceDay resourceDay = new ResourceDay();

        resourceDay.dayOfWeek = json.getString("day_of_week");
        resourceDay.startTime = json.getString("start_time");
        resourceDay.stopTime = json.getString("stop_time");

        if (resourceDay.startTime.toLowerCase().contentEquals("inactive") || resourceDay.stopTime.toLowerCase().contentEquals("inactive")) {
            resourceDay.active = false;
        }
        else {
            resourceDay.active = true;
        }

        // Matching ignores case, so "Monday" and "MONDAY" both give 2; any other text leaves
        // dayNum null.
        String dayTxt = resourceDay.dayOfWeek.toLowerCase();

        if (dayTxt.contentEquals("sunday")) {
            resourceDay.dayNum = 1;
        }
        else if (dayTxt.contentEquals("monday")) {
            resourceDay.dayNum = 2;
        }
        else if (dayTxt.contentEquals("tuesday")) {
            resourceDay.dayNum = 3;
        }
        else if (dayTxt.contentEquals("wednesday")) {
            resourceDay.dayNum = 4;
        }
        else if (dayTxt.contentEquals("thursday")) {
            resourceDay.dayNum = 5;
        }
        else if (dayTxt.contentEquals("friday")) {
            resourceDay.dayNum = 6;
        }
        else if (dayTxt.contentEquals("saturday")) {
            resourceDay.dayNum = 7;
        }

        return resourceDay;

    }

}
