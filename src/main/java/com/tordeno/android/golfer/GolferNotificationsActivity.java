package com.tordeno.android.golfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Golfer Notifications Activity
 * <p/>
 * This activity is used to display the list of notifications for the current golfer.
 * These include social events and surveys as well as plain messages.
 */
public class GolferNotificationsActivity extends ProgressDialogActivity implements AdapterView.OnItemClickListener,
        OnDismissCallback {
    /**
     * Used as the log tag throughout, including inside the WebRequest subclasses.
     */
    private String TAG = "GolferNotificationsActivity";
    ListView msgListView;
    View listItem;
    private View undobar = null;
    private List<JSONObject> notifications;
    private List<Map<String, Object>> notificationsFormatted;
    /**
     * Refers to the activity from anonymous classes, where plain this is the WebRequest or
     * listener.
     */
    final GolferNotificationsActivity thisActivity = this;
    boolean initialLoad = true;
    SimpleAdapter menuAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_golfer_notifications);

        // hide action bar
        try {
            // Any exception from hiding the action bar is swallowed, so a screen without one still
            // finishes creating.
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        undobar = findViewById(R.id.undobar);

        loadNotifications();
    }

    /**
     * loadNotifications
     * <p/>
     * This method retrieves the set of notifications for the user and loads them into
     * a ListView.  When an item in the list is clicked, the user can open an uncompleted
     * survey or reply to the RSVP event should they wish.
     */
    private void loadNotifications() {
        msgListView = (ListView) findViewById(R.id.golfer_notifications_listview);
        msgListView.setOnItemClickListener(this);

        // show progress bar while loading
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.notification_progress);
        progressBar.setVisibility(View.VISIBLE);

        final GolferNotificationsActivity activity = this;

        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {

            /**
             * onPostExecute
             *
             * This method is called after the HTTP Request in the base class runs and collects a result
             *
             * @param result
             */
            @Override
            public void onPostExecute(String result) {
                Log.i(TAG, "Result: " + result);

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.notification_progress);
                progressBar.setVisibility(View.GONE);

                try {
                    // Both lists are replaced on every load, so each reload reflects only the
                    // latest server response. The second list is created before the response is
                    // parsed, so the catch block below can read its size even when the response is
                    // not a JSON array.
                    notificationsFormatted = new ArrayList<Map<String, Object>>();
                    notifications = new ArrayList<JSONObject>();

                    JSONArray messages = new JSONArray(result);

                    // show the list of notifications from the JSONArray
                    for (int i = 0; i < messages.length(); ++i) {

                        JSONObject msg = messages.getJSONObject(i);
                        Map<String, Object> msgItemHash = new HashMap<String, Object>();
                        // base notification data
                        msgItemHash.put("msg_id", msg.getString("golfer_notification_id"));
                        // msg_id and golfer_notification_id hold the same value. The delete path
                        // reads golfer_notification_id.
                        msgItemHash.put("golfer_notification_id", msg.getString("golfer_notification_id"));
                        msgItemHash.put("time_string", msg.getString("created_at_relative"));
                        msgItemHash.put("extra_type", msg.getString("extra_type"));
                        msgItemHash.put("extra_id", msg.getString("extra_id"));
                        // A missing is_attending becomes "0". In getView that counts as not
                        // attending, so the row gets the thumbs-down icon, not the calendar.
                        msgItemHash.put("is_attending", msg.has("is_attending") ? msg.getString("is_attending") : "0");

                        // Get the survey payload data for survey notifications
                        if (msg.has("survey_payload")) {
                            String surveyS = msg.getString("survey_payload");
                            JSONObject survey = new JSONObject(surveyS);
                            Map<String, String> surveyHash = new HashMap<String, String>();
                            surveyHash.put("survey_name", survey.getString("survey_name"));
                            surveyHash.put("survey_text", survey.getString("survey_text"));
                            surveyHash.put("golfer_survey_id", survey.getString("golfer_survey_id"));
                            surveyHash.put("is_completed", survey.getString("is_completed"));
                            msgItemHash.put("survey", surveyHash);
                        }

                        // Get the JSON payload data for social event notifications
                        if (msg.has("json_payload")) {
                            String socialS = msg.getString("json_payload");
                            // A JSON null payload is stored as a null payload, and the row is then
                            // treated as a plain or survey notification.
                            if (!msg.isNull("json_payload")) {
                                JSONObject social = new JSONObject(socialS);
                                Map<String, String> socialEventHash = new HashMap<String, String>();
                                socialEventHash.put("event_name", social.getString("event_name"));
                                socialEventHash.put("event_location", social.getString("event_location"));
                                socialEventHash.put("event_date", social.getString("event_date"));
                                socialEventHash.put("event_duration", social.getString("event_duration"));
                                socialEventHash.put("event_description", social.getString("event_description"));
                                socialEventHash.put("rsvp_required", social.getString("rsvp_required"));
                                msgItemHash.put("payload", socialEventHash);
                            }
                            else msgItemHash.put("payload", null);
                        }
                        else msgItemHash.put("payload", null);


                        // header is shown as the notification text
                        msgItemHash.put("detail_text", msg.getString("header"));
                        msgItemHash.put("text", " ");

                        notificationsFormatted.add(msgItemHash);
                        notifications.add(msg);
                    }

                    // using a SimpleAdapter for better control of UI presentation
                    menuAdapter = new SimpleAdapter(activity, notificationsFormatted,
                            R.layout.activity_golfer_notifications_item, new String[]{"detail_text", "time_string"},
                            new int[]{android.R.id.text1, android.R.id.text2}) {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            // The item layout's root must be a SwipeLayout, or this cast throws.
                            SwipeLayout view = (SwipeLayout) super.getView(position, convertView, parent);

                            // this is required to remove images during recycling of views
                            // first find the unique children of type image view
                            for (int i = 0; i < view.getChildCount(); ++i) {
                                View v = view.getChildAt(i);
                                if (v.getClass() == ImageView.class) {
                                    // remove the image view
                                    view.removeView(v);
                                }
                            }


                            SwipeLayout swipeLayout = view;
                            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                            // A recycled row already has its listener.
                            if (convertView == null) swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                                @Override
                                public void onStartOpen(SwipeLayout layout) {

                                }

                                @Override
                                public void onOpen(SwipeLayout layout) {
                                }

                                @Override
                                public void onStartClose(SwipeLayout layout) {

                                }

                                @Override
                                public void onClose(SwipeLayout layout) {


                                }

                                @Override
                                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                                }

                                @Override
                                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                                }
                            });


                            final Button dBtn = (Button) view.findViewById(R.id.bottom_wrapper).findViewById(R.id.deleteBtn);
                            // The position is kept in the tag and read at click time, so a
                            // recycled button deletes the row it currently shows.
                            dBtn.setTag(position);


                            final RelativeLayout tView = (RelativeLayout) view.findViewById(R.id.topView);
                            // The background is reset because recycled rows may carry another
                            // row's colour.
                            tView.setBackgroundColor(getResources().getColor(R.color.white));

                            final TextView lbl = (TextView) tView.findViewById(R.id.text1);
                            final TextView lbl2 = (TextView) tView.findViewById(R.id.text2);

                            dBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // find notification at position and get its id
                                    // then, make server call to delete it
                                    Integer pos = (Integer) dBtn.getTag();
                                    Map<String, Object> msgItemHash = notificationsFormatted.get(pos);

                                    // check if this is a survey notification
                                    String notificationType = (String) msgItemHash.get("extra_type");

                                    WebRequest request = new WebRequest(activity, getString(R.string.api_base_url)) {

                                        @Override
                                        public void onPostExecute(String s) {
                                            // After a delete, the list is reloaded from the server
                                            // rather than removing the row locally.
                                            loadNotifications();
                                        }
                                    };
                                    Log.i("extra_type", notificationType);
                                    String path = String.format("golfers/%s/notifications/%s/delete/secure",
                                            Common.getGolferID(activity), msgItemHash.get("golfer_notification_id"));


                                    // A survey notification with a survey map uses the survey
                                    // delete endpoint. Any other row uses the generic notification
                                    // delete path built above.
                                    if (notificationType.equalsIgnoreCase("survey")) {
                                        Map<String, String> survey = (Map<String, String>) msgItemHash.get("survey");
                                        if (survey != null) {
                                            path = String.format("golfers/%s/surveys/%s/deletenotification",
                                                    Common.getGolferID(activity), survey.get("golfer_survey_id"));
                                        }

                                    }

                                    Log.d(TAG, "Final path: " + path);
                                    request.execute(new String[]{path, "true", "PUT"});

                                }
                            });

                            Map<String, Object> notification = notificationsFormatted.get(position);
                            lbl.setText((String) notification.get("detail_text"));
                            lbl2.setText((String) notification.get("time_string"));

                            // check for image and delete it so that latest image is shown
                            ImageView image = (ImageView) tView.findViewWithTag("image");
                            // Matches the "image" tag that setupNotificationImage sets, so a
                            // recycled row doesn't stack a second icon.
                            if (image != null) tView.removeView(image);

                            // For social events
                            if (notification.get("payload") != null) {
                                int imageResource = R.drawable.calendar;
                                int tint = Color.rgb(0, 124, 255);

                                // "1" gives a green checkmark. Any other value except the literal
                                // "null" gives a red thumbs-down. "null" keeps the blue calendar.
                                if (((String) notification.get("is_attending")).equals("1")) {
                                    imageResource = R.drawable.checkmark;
                                    tint = Color.rgb(15, 176, 8);
                                } else if (!"null".equals(notification.get("is_attending"))) {
                                    imageResource = R.drawable.thumbs_down;
                                    tint = Color.rgb(248, 56, 51);
                                }

                                // show image
                                setupNotificationImage(imageResource, tint, tView, lbl, lbl2);
                            }

                            // For survey notifications
                            else if (notification.get("survey") != null) {
                                Log.i("survey", "survey notification found");
                                // is_completed "1" gives the log book icon; any other value gives
                                // the notes icon.
                                boolean isCompleted = ((Map<String, String>) notification.get("survey")).get("is_completed").equals("1");
                                int imageResource = isCompleted ? R.drawable.log_book : R.drawable.notes2;
                                int surveyTint = isCompleted ? Color.rgb(0, 0, 120) : Color.rgb(0, 175, 0);

                                setupNotificationImage(imageResource, surveyTint, tView, lbl, lbl2);
                            }

                            return view;

                        }
                    };

                    // The binder always returns false, so SimpleAdapter still does its default
                    // text binding before getView overrides the labels.
                    menuAdapter.setViewBinder(new NotificationViewBinder());

                    msgListView.setAdapter(menuAdapter);
                    // Cleared only after an adapter has been set, so the empty-list toast appears
                    // only when no load has succeeded yet.
                    initialLoad = false;
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, "Code: " + responseCode);

                    // messages empty
                    if (initialLoad && notifications.size() == 0) {
                        Toast.makeText(activity, "No Notifications Found.  New notifications will appear here.", Toast.LENGTH_LONG).show();
                    }
                    // no access to notifications
                    else {
                        msgListView.setAdapter(null);
                    }
                }
            }
        };

        // execute the network call
        String path = String.format("golfers/%s/notifications", Common.getGolferID(this));
        Log.d(TAG, "Final path: " + path);

        request.execute(path, "true", "get");
    }

    /**
     * Bolds the label, adds the icon at the right edge of the row and narrows both labels so they
     * end left of it.
     */
    private void setupNotificationImage(int imageResource, int tint, RelativeLayout tView, TextView lbl, TextView lbl2) {
        // style message label
        SpannableStringBuilder sb = new SpannableStringBuilder(lbl.getText());
        StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        // A label shorter than 6 characters is bolded whole.
        sb.setSpan(bss, 0, Math.min(6, sb.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // "Bold" only first 6 characters
        lbl.setText(sb);

        // image of event type appropriate to item
        RelativeLayout.LayoutParams calParams = new RelativeLayout.LayoutParams(80, ViewGroup.LayoutParams.MATCH_PARENT);
        calParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        calParams.addRule(RelativeLayout.RIGHT_OF);

        ImageView cal = new ImageView(this);
        cal.setImageResource(imageResource);
        cal.setColorFilter(tint);
        cal.setLayoutParams(calParams);
        // A generated id is needed so the labels can use it as their LEFT_OF anchor.
        cal.setId(Common.generateViewId());
        cal.setTag("image");
        tView.addView(cal);

        // adjust label so content and image not overlapping
        RelativeLayout.LayoutParams lblp = new RelativeLayout.LayoutParams(lbl.getLayoutParams());
        lblp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lblp.addRule(RelativeLayout.LEFT_OF, cal.getId());
        lblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lbl.setLayoutParams(lblp);

        RelativeLayout.LayoutParams lblp2 = new RelativeLayout.LayoutParams(lbl2.getLayoutParams());
        lblp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lblp2.addRule(RelativeLayout.LEFT_OF, cal.getId());
        lblp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lbl2.setLayoutParams(lblp2);
    }

    private class NotificationViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Returning false leaves binding to SimpleAdapter's default handling.
            return false;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * onItemClick
     * <p/>
     * Opens an uncompleted survey, or asks for an RSVP on social events that require one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Map<String, Object> notification = notificationsFormatted.get(position);
        final Map<String, String> payload = (Map<String, String>) notification.get("payload");
        Map<String, String> survey = (Map<String, String>) notification.get("survey");

        // if the notification has an uncompleted survey, we want to display it on click
        if ((survey != null) && !survey.get("is_completed").equals("1")) {
            Intent intent = new Intent(view.getContext(), SurveyDialogActivity.class);
            // golfer_survey_id must be numeric, or parseInt throws NumberFormatException.
            intent.putExtra("survey_id", Integer.parseInt(survey.get("golfer_survey_id")));
            intent.putExtra("survey_Q", survey.get("survey_text"));
            view.getContext().startActivity(intent);

        }
        // else it's an RSVP required notification
        else if ((payload != null) && payload.get("rsvp_required").equals("1")) {

            // Get user RSVP acceptance

            // Create an EditText view to get user attendee count input
            final EditText input = new EditText(this);
            input.setGravity(Gravity.CENTER);
            input.setHint("e.g. 4");

            new AlertDialog.Builder(this).setTitle("RSVP").setMessage("Will you be able to join us?\n\n" +
                    "If so, please enter total number of guests in your party (including you).")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // send RSVP response to server
                            sendInviteResponse("1", (String) notification.get("extra_id"), input.getText().toString());

                            // add event to user calendar
                            Intent calIntent = new Intent(Intent.ACTION_INSERT);
                            calIntent.setType("vnd.android.cursor.item/event");
                            calIntent.putExtra(CalendarContract.Events.TITLE, payload.get("event_name"));
                            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, payload.get("event_location"));
                            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, payload.get("event_description"));
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
                            try {
                                // The event date must match the pattern above, a date, a 'T' and
                                // the time with an offset after the seconds, or parsing throws.
                                long startTime = format.parse(payload.get("event_date")).getTime();
                                calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                                // event_duration is given in hours; a null or non-number one leaves the end time out
                                long endTime = startTime + new Float(Float.parseFloat(payload.get("event_duration")) * 3600000).longValue();
                                calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                            } catch (ParseException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                            startActivity(calIntent);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining always reports 0 attendees.
                            sendInviteResponse("0", (String) notification.get("extra_id"), "0");
                        }
                    })
                    .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setView(input)
                    .setIcon(android.R.drawable.ic_dialog_info).show();

        }


    }

    /**
     * sendInviteResponse
     * <p/>
     * This method sends a PUT to the target API to update the reply for the supplied event
     * (has_replied, is_attending and attendees), then reloads the notifications.
     *
     * @param isAttending
     * @param eventId
     * @param attendees
     */
    void sendInviteResponse(String isAttending, String eventId, String attendees) {
        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {


            @Override
            protected void onPostExecute(String s) {
                // The list is reloaded after the reply, so the row's attendance icon reflects the
                // server's new state.
                super.onPostExecute(s);

                loadNotifications();

            }
        };

        String path = String.format("golfers/%s/socialevents/%s", Common.getGolferID(thisActivity), eventId);

        Log.d(TAG, "Final path: " + path);

        // body of the PUT -- fill in dataset
        JSONObject eventPut = new JSONObject();

        try {
            // has_replied is always "1", for both accepting and declining.
            eventPut.put("has_replied", "1");
            eventPut.put("is_attending", isAttending);
            eventPut.put("attendees", attendees);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the delete call, this request passes the JSON body as a fourth argument.
        request.execute(path, "true", "put", eventPut.toString());

    }

    /**
     * onDismiss
     * <p/>
     * This method is invoked when the dismissible ListView is used.
     *
     * @param listView               The originating {@link ListView}.
     * @param reverseSortedPositions An array of positions to dismiss, sorted in descending order
     */
    @Override
    public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
    }

    /**
     * onClick
     * <p/>
     * This method is used to control actions of the "undobar" button as an undo action.
     *
     * @param view
     */
    public void onClick(View view) {
        // Only reloads from the server. Nothing removed locally is restored here.
        Toast.makeText(this, "Notification Deletion Undone", Toast.LENGTH_SHORT).show();
        undobar.setVisibility(View.GONE);
        undobar.setTag("true");
        Log.d(TAG, "onClick initiated for undobar");
        loadNotifications();
    }
}
