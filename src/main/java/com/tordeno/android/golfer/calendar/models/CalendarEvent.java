/*
 * Models one calendar event and handles the server calls for it. getEventsForId fetches a
 * calendar's events and turns each JSON object into a CalendarEvent. requestEventWithSize posts a
 * request to join an event. Both build an anonymous WebRequest whose onPostExecute override runs
 * when the response text arrives and then passes the outcome to the caller's callback interface.
 * Paths are built from the client or golfer id that Common reads from the context, under the API
 * base URL from string resources, and currentEvent is a static slot that nothing in this class
 * writes.
 */
package com.tordeno.android.golfer.calendar.models;

import android.content.Context;
import android.util.Log;

import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent {

    public static CalendarEvent currentEvent;

    public String eventID;
    public String eventName;
    public Date eventDate;
    public String eventLocation;
    public String eventDetails;
    public String picturePath;
    public Long duration;
    /**
     * After a parse, none of the three flags is null, because each one is set by the text rule in
     * getEventsForId.
     */
    public Boolean allowRequests;
    public Boolean allDayEvent;
    public Boolean allowTimeChoice;



    /**
     * Gets the parsed events, which may be an empty list or only the events read before a parse
     * error.
     */
    public interface GetEventsCallback {
        void callback(ArrayList<CalendarEvent> events);
    }

    /**
     * Gets null on success, or a fixed error message when WebRequest flagged a failure.
     */
    public interface RequestEventsCallback {
        void callback(String error);
    }

    public CalendarEvent() {
    }

    /**
     * Fetches the events for calendarId under the current client. The callback always runs, and gets
     * an empty list when nothing could be parsed.
     */
    public static void getEventsForId(String calendarId, Context ctx, final GetEventsCallback eventsCallback) {

        WebRequest request = new WebRequest(ctx, ApplicationPS.sharedInstance.getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String res) {
                Log.i("Result:", res);

                ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

                // Stays null unless the body is a JSON object with an "events" array; in that case
                // the loop is skipped and the list stays empty.
                JSONArray dictArray = null;
                try {
                    JSONObject jsonRoot = new JSONObject(res);
                    dictArray = jsonRoot.getJSONArray("events");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (dictArray != null) {
                    // One try wraps the whole loop, so a missing field or a bad date in one event
                    // stops the loop: events already added are kept and all later ones are
                    // dropped.
                    try {
                        for (int i = 0; i < dictArray.length(); i++) {

                            JSONObject eventJson = dictArray.getJSONObject(i);
                            CalendarEvent calEvent = new CalendarEvent();

                            calEvent.eventID = eventJson.getString("social_event_id");
                            calEvent.eventName = eventJson.getString("event_name");
                            // Parsed in the device's default time zone. The text must be
                            // year-month-day followed by 24-hour time with seconds, or a
                            // ParseException ends the loop.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            calEvent.eventDate = df.parse(eventJson.getString("event_date"));
                            calEvent.duration = eventJson.getLong("duration");
                            calEvent.eventLocation = eventJson.getString("event_location");
                            calEvent.eventDetails = eventJson.getString("event_description");
                            calEvent.picturePath = eventJson.getString("picture_path");
                            // All three flags follow the same rule: text containing "0" or "null"
                            // gives false and anything else gives true, so "1" or "true" gives
                            // true, while "0" and also "10" give false.
                            String allowStr = eventJson.getString("allow_requests");
                            if (allowStr.contains("0") || allowStr.contains("null")) {
                                calEvent.allowRequests = false;
                            } else {
                                calEvent.allowRequests = true;
                            }
                            String allowTCStr = eventJson.getString("allow_time_choice");
                            if (allowTCStr.contains("0") || allowTCStr.contains("null")) {
                                calEvent.allowTimeChoice = false;
                            } else {
                                calEvent.allowTimeChoice = true;
                            }
                            String allDayEventStr = eventJson.getString("all_day_event");
                            if (allDayEventStr.contains("0") || allDayEventStr.contains("null")) {
                                calEvent.allDayEvent = false;
                            } else {
                                calEvent.allDayEvent = true;
                            }

                            events.add(calEvent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every path, including failed parses, so the caller always hears back
                // exactly once.
                eventsCallback.callback(events);
            }
        };
        // Gives clients/<client id>/calendar/<calendarId>, which WebRequest resolves against the
        // base URL passed to it.
        String path = String.format("clients/%s/calendar/%s", Common.getClientID(ctx), calendarId);
        request.execute(path, "true", "get");
    }

    public static void requestEventWithSize(Context ctx, String size, String notes, String eventID, String confirm, String timeDateStr, final RequestEventsCallback requestEventsCallback) {

        WebRequest request = new WebRequest(ctx, ApplicationPS.sharedInstance.getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String res) {
                Log.i("Result:", res);
                // didError is state held by WebRequest; the response text is only logged and never
                // inspected here.
                if (didError) {
                    requestEventsCallback.callback("error sending event request");
                } else {
                    requestEventsCallback.callback(null);
                }
            }
        };

        // Every field is the string passed in. A JSONException is only logged, and the request
        // still goes out with whatever keys were already added.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("size", size);
            requestJson.put("notes", notes);
            requestJson.put("confirmation", confirm);
            requestJson.put("time_date", timeDateStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gives golfers/<golfer id>/eventrequest/<eventID>, and the JSON body is the fourth
        // execute argument.
        String path = String.format("golfers/%s/eventrequest/%s", Common.getGolferID(ctx), eventID);
        request.execute(path, "true", "post", requestJson.toString(), "true");
    }
}
