/*
 * Collects a reservation request for the event in CalendarEvent.currentEvent: party size, notes, a
 * response type from a spinner and, when the event allows it, a time within the event. Submitting
 * checks the party size, sends the request through CalendarEvent.requestEventWithSize and, on
 * success, opens the device calendar's insert screen for the event. Returning from that screen
 * with the CALENDAR_REQUEST code shows a confirmation whose OK button finishes the activity. A
 * failed request shows an error whose OK button also finishes it.
 */
package com.tordeno.android.golfer.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordeno.android.golfer.R;
import com.tordeno.android.golfer.calendar.models.CalendarEvent;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarRequestActivity extends ProgressDialogActivity {

    ProgressBar progressBar;
    CalendarEvent event;
    TextView timeTV;
    Spinner responseSpinner;
    EditText numInParty;
    EditText notes;
    TextView numLbl;
    Switch caddieSwitch;
    View caddieView;

    /**
     * Set when the event name contains "Golf" (case-sensitive). It switches the party wording to
     * group wording and shows the caddie row.
     */
    Boolean isGolfEvent = false;

    Date startTime;
    Date endTime;

    /**
     * Links the launch in addToCalendar to the check in onActivityResult.
     */
    static final int CALENDAR_REQUEST = 1;  // The request code

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_request);

        // Keeps the keyboard closed when the screen opens, even though the screen has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        event = CalendarEvent.currentEvent;

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(event.eventName);

        caddieView = findViewById(R.id.caddie);
        caddieSwitch = (Switch)findViewById(R.id.caddie_switch);

        if (title.getText().toString().contains("Golf")){
            isGolfEvent = true;

        }

        numInParty = (EditText) findViewById(R.id.num_text);
        notes = (EditText)findViewById(R.id.notes_text);
        numLbl = (TextView)findViewById(R.id.num_lbl);

       if (isGolfEvent){
           numInParty.setHint("# in Group");
           notes.setHint("Please let us know the names of all other members and guests in your group.");
           numLbl.setText("# IN GROUP");

           caddieView.setVisibility(View.VISIBLE);
       }else
           caddieView.setVisibility(View.GONE);

        responseSpinner =  (Spinner) findViewById(R.id.response_type_btn);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.response_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        responseSpinner.setAdapter(adapter);

        Button timeBtn = (Button)findViewById(R.id.time_button);
        timeBtn.setOnClickListener(timeBtnClicked);

        timeTV = (TextView)findViewById(R.id.date_text);

        // The time button and its label appear only for events that allow a time choice; otherwise
        // no time can be picked.
        if (event.allowTimeChoice){
            timeBtn.setVisibility(View.VISIBLE);
            timeTV.setVisibility((View.VISIBLE));
        }
        else {
            timeBtn.setVisibility(View.GONE);
            timeTV.setVisibility((View.GONE));
        }

        progressBar = (ProgressBar)findViewById(R.id.directory_progress);
        progressBar.setVisibility(View.INVISIBLE);

        Button makeReqBtn = (Button)findViewById(R.id.request_btn);

        makeReqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes the keyboard before the progress bar shows and the request starts.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                progressBar.setVisibility(View.VISIBLE);

                makeRequest();
            }
        });
    }

    /**
     * Opens a dialog with a time picker. The picked hour and minute are applied to the event's own
     * date, so only the time of day can change.
     */
    View.OnClickListener timeBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final View dialogView = View.inflate(CalendarRequestActivity.this, R.layout.time_picker, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(CalendarRequestActivity.this).create();

            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(event.eventDate);
                    // getCurrentHour returns 0 to 23, which matches HOUR_OF_DAY.
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                    Date timePicked = calendar.getTime();

                    // Fall back to the event start when the picked time is outside the event
                    if (!isDateBetween(timePicked, event.eventDate, event.duration.intValue())){
                        // Example: for an event at 9:00 with a duration of 4, picking 10:30 keeps
                        // 10:30, while 8:00 resets to 9:00. 13:00 also resets to 9:00, because the
                        // end bound is exclusive.
                        timePicked = event.eventDate;
                    }

                    // This label text is what makeRequest later sends as the time choice.
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
                    timeTV.setText(df.format(timePicked));
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        }
    };

    /**
     * True only when date is strictly after startTime and strictly before startTime plus duration
     * hours; both ends are excluded.
     */
    Boolean isDateBetween(Date date, Date startTime, Integer duration){

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        calendar.add(Calendar.HOUR, duration); // duration is in hours
        Date endTime = calendar.getTime();

        if (date.after(startTime) && date.before(endTime))
                return true;

        return false;
    }

    /**
     * Checks the party size, then sends the request. The progress bar shown by the click handler
     * is hidden again on the validation and error paths; on success it stays until
     * onActivityResult.
     */
    void makeRequest(){

        // Only one to nine digits are parsed, so parseInt never receives an empty string or a number
        // too large for an int. Counts of zero are rejected as well.
        if (!numInParty.getText().toString().matches("\\d{1,9}") || Integer.parseInt(numInParty.getText().toString()) < 1){
            AlertDialog.Builder ad = new AlertDialog.Builder(CalendarRequestActivity.this);
            ad.setTitle("Alert");
            ad.setMessage("We need the number of people in your party to make a reservation request.");
            ad.setNeutralButton("Ok", null);

            progressBar.setVisibility(View.GONE);
            ad.show();

            return;
        }

        // A label that still reads "Time" means no time was picked, so an empty choice is sent;
        // otherwise the formatted picked time is sent as shown.
        String timeChoice = timeTV.getText().toString().contentEquals("Time")?"":timeTV.getText().toString();
        // The response type is the selected spinner text, taken from R.array.response_array.
        CalendarEvent.requestEventWithSize(this, numInParty.getText().toString(), notes.getText().toString(), event.eventID, responseSpinner.getSelectedItem().toString(), timeChoice, new CalendarEvent.RequestEventsCallback() {
            @Override
            public void callback(String error) {

                // A null error means success, and the calendar insert screen follows.
                if (error == null){
                    addToCalendar();
                }else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CalendarRequestActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("Error Proessing reservation request. Please try again.");
                    ad.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });

                    progressBar.setVisibility(View.GONE);
                    ad.show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the confirmation appears whatever the calendar screen
        // returns.
        if (requestCode == CALENDAR_REQUEST ) {


            AlertDialog.Builder ad = new AlertDialog.Builder(CalendarRequestActivity.this);
            ad.setTitle("Message");
            ad.setMessage("Reservation Request Received. We will send a confirmation shortly.");
            ad.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            progressBar.setVisibility(View.GONE);
            ad.show();

        }
    }

    void addToCalendar(){

        // create the intent object with the Calendar Intent action
        Intent calIntent = new Intent(Intent.ACTION_INSERT);

        // set the type of intent (event)
        calIntent.setType("vnd.android.cursor.item/event");

        // now add some extras representing our event's values
        calIntent.putExtra(CalendarContract.Events.TITLE, event.eventName);
        calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.eventLocation);
        calIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.eventDetails);

        // The calendar entry starts at the event's start, not at any picked time.
        long startTime = event.eventDate.getTime();
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);

        // The end is fixed one hour later: 1000 * 60 * 60 = 3,600,000 ms, whatever the event's
        // duration.
        long endTime = startTime + 1000 * 60 * 60;
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        // start the calendar insert with a result code
        startActivityForResult(calIntent, CALENDAR_REQUEST);

    }
}
