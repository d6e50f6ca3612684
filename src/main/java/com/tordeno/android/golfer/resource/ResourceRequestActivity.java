/*
 * Screen where a golfer asks to book a resource for a party at a chosen date and time. onCreate
 * wires the views and then loads the resource by the id passed in the intent; the load callback
 * stores it and runs setupUI, so resource stays null until that callback returns. The date and
 * time dialogs each overwrite part of the shared timePicked value and write its formatted text
 * into dateText. makeRequest checks the party size, checks that a date was chosen, and runs
 * validateTime against the resource's lead days and weekly hours. It then sends the request and
 * closes the screen once the user dismisses the result dialog.
 */
package com.tordeno.android.golfer.resource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordeno.android.golfer.R;
import com.tordeno.android.golfer.resource.models.Resource;
import com.tordeno.android.golfer.resource.models.ResourceDay;
import com.tordeno.android.util.CacheManager;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;

public class ResourceRequestActivity extends ProgressDialogActivity {

    private String TAG = "ResourceRequestActivity";

    Resource resource;
    TextView title;
    ImageView resourceImageView;
    EditText numInParty;
    EditText notes;
    TextView details;
    Switch caddieSwitch;
    View caddieView;
    /**
     * Stays empty until a picker dialog is confirmed, and makeRequest treats empty text as no date
     * chosen.
     */
    TextView dateText;
    Button timeBtn;
    Button dateBtn;
    Button makeReqBtn;
    ProgressBar progressBar;
    /**
     * Starts at the current time. The date dialog replaces only the year, month and day, the time
     * dialog replaces only the hour and minute, and the seconds stay as they were at creation.
     */
    Date timePicked;
    Spinner responseSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resource_request);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        caddieView = findViewById(R.id.caddie);

        caddieSwitch = (Switch)findViewById(R.id.caddie_switch);
        dateText = (TextView)findViewById(R.id.date_text);
        timePicked = Calendar.getInstance().getTime();

        title = (TextView)findViewById(R.id.titleText);
        // Temporary title from the intent, shown until setupUI replaces it with the loaded
        // resource name. The intent must carry extras, or getExtras() returns null here.
        title.setText(getIntent().getExtras().getString("title"));

        numInParty = (EditText)findViewById(R.id.num_text);
        notes = (EditText)findViewById(R.id.notes_text);
        details = (TextView)findViewById(R.id.details_text);

        resourceImageView = (ImageView)findViewById(R.id.resource_image);

        dateBtn = (Button)findViewById(R.id.date_button);
        dateBtn.setOnClickListener(dateBtnClicked);

        timeBtn = (Button)findViewById(R.id.time_button);
        timeBtn.setOnClickListener(timeBtnClicked);

        responseSpinner = (Spinner)findViewById(R.id.response_type_btn);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.response_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        responseSpinner.setAdapter(adapter);

        progressBar = (ProgressBar)findViewById(R.id.request_progress);
        // Visible while the resource loads; setupUI hides it.
        progressBar.setVisibility(View.VISIBLE);

        makeReqBtn = (Button)findViewById(R.id.request_btn);
        makeReqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                progressBar.setVisibility(View.VISIBLE);
                makeRequest();
            }
        });

        // Asynchronous load: until this callback runs, resource is null and setupUI has not run.
        Resource.getResourceForId(getIntent().getExtras().getString("resource_id"), this, new Resource.GetResourceCallback() {
            @Override
            public void callback(Resource r) {

                resource = r;
                // The caddie row shows only for resources whose type is exactly GOLF. For other
                // types it is hidden, but the switch's unchecked state is still sent with the
                // request.
                if (!resource.resourceType.contentEquals("GOLF")) {
                    caddieView.setVisibility(View.GONE);
                }
                setupUI();
            }
        });
    }

    void setupUI() {
        details.setText(resource.resourceDetails);
        // With an empty placeholder, the hint from the layout stays.
        if (resource.resourceNotesPlaceholder.length() > 0) {
            notes.setHint(resource.resourceNotesPlaceholder);
        }
        title.setText(resource.resourceName);
        progressBar.setVisibility(View.INVISIBLE);

        // An empty path skips the cache fetch and leaves the image from the layout.
        if (resource.picturePath.length() > 0) {
            CacheManager manager = CacheManager.getServiceObject(this);
            manager.getImage(resource.picturePath, resourceImageView);
        }
    }

    View.OnClickListener dateBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each tap inflates a fresh dialog, and the picker is not preset from timePicked here.
            final View dialogView = View.inflate(ResourceRequestActivity.this, R.layout.date_picker, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(ResourceRequestActivity.this).create();
            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePicker picker = (DatePicker) dialogView.findViewById(R.id.date_picker);

                    picker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    // Starts from timePicked so the hour and minute already chosen are kept.
                    // DatePicker months are zero-based like Calendar.MONTH, so they pass straight
                    // through.
                    Calendar c = new GregorianCalendar();
                    c.setTime(timePicked);
                    c.set(Calendar.YEAR, picker.getYear());
                    c.set(Calendar.MONTH, picker.getMonth());
                    c.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                    timePicked = c.getTime();

                    // format it and set text
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
                    dateText.setText(df.format(timePicked));
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        }
    };

    View.OnClickListener timeBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final View dialogView = View.inflate(ResourceRequestActivity.this, R.layout.time_picker, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(ResourceRequestActivity.this).create();
            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePicker picker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                    Calendar c = new GregorianCalendar();
                    c.setTime(timePicked);
                    // getCurrentHour runs from 0 to 23, matching HOUR_OF_DAY, so 2 PM sets 14; the
                    // date part is kept.
                    c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                    c.set(Calendar.MINUTE, picker.getCurrentMinute());
                    timePicked = c.getTime();

                    // Same display format as the date dialog. This text, not timePicked, is what
                    // makeRequest sends, so 14:05 goes out as 02:05 PM with the month name.
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
                    dateText.setText(df.format(timePicked));
                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(dialogView);
            alertDialog.show();
        }
    };

    /**
     * Shows an alert and returns false if the day is too soon, inactive, or outside hours. Days
     * are whole calendar days between the two midnights. With minLeadDays 1, tomorrow at 00:05
     * gives daysOut 1 and passes, while any past day gives a negative count.
     */
    Boolean validateTime() {

        Calendar c = new GregorianCalendar();
        c.setTime(timePicked);
        DateTime today = DateTime.now();
        DateTime jTimePicked = new DateTime(timePicked);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so ResourceDay.dayNum must use the
        // same numbering to match.
        int dayPicked = c.get(Calendar.DAY_OF_WEEK);
        int daysOut = Days.daysBetween(today.withTimeAtStartOfDay(), jTimePicked.withTimeAtStartOfDay()).getDays();

        if (daysOut >= resource.minLeadDays) {
            // A weekday with no ResourceDay entry passes. A matching inactive day fails first, and
            // a matching active day is then checked against its hours.
            for (ResourceDay day : resource.resourceDays) {
                if (!day.active && (day.dayNum == dayPicked)) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setTitle("Alert");
                    ad.setMessage("Chosen day is not available. Please choose another day.");
                    ad.setNeutralButton("Ok", null);
                    ad.show();
                    return false;
                }
                if (day.dayNum == dayPicked) {
                    if (!isDateBetween(timePicked, day.startTime, day.stopTime)) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(this);
                        ad.setTitle("Alert");
                        ad.setMessage("Chosen time is outside normal operating hours. Please choose another time.");
                        ad.setNeutralButton("Ok", null);
                        ad.show();
                        return false;
                    }
                }
            }
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Alert");
            ad.setMessage("Time needs to be at least " + resource.minLeadDays + " day(s) out. Please choose another day.");
            ad.setNeutralButton("Ok", null);
            ad.show();
            return false;
        }

        return true;
    }

    /**
     * Returns whether the clock time of d falls in [startTime, endTime), with both bounds given as
     * HH:mm text.
     */
    Boolean isDateBetween(Date d, String startTime, String endTime) {

        Boolean retVal = false;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        // Formatting d as HH:mm and parsing it back puts all three values on the same epoch day,
        // so only the hour and minute are compared.
        String timeOfDay = df.format(d);

        try {
            DateTime jDate = new DateTime(df.parse(timeOfDay));
            DateTime jStartDate = new DateTime(df.parse(startTime));
            DateTime jEndDate = new DateTime(df.parse(endTime));
            // A Joda interval includes its start and excludes its end: from 08:00 to 18:00, the
            // times 08:00 and 17:59 pass and 18:00 fails. The end must not come before the start,
            // or the constructor throws.
            Interval dayInterval = new Interval(jStartDate, jEndDate);

            retVal = dayInterval.contains(jDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    void makeRequest() {

        // Disabled to stop repeated taps. Every validation failure turns it back on, but a sent
        // request leaves it off because both result dialogs close the activity.
        makeReqBtn.setEnabled(false);

        // Only one to nine digits are parsed, so neither empty text nor a number too large for an
        // int reaches parseInt. A party must be at least 1.
        if (!numInParty.getText().toString().matches("\\d{1,9}") || Integer.parseInt(numInParty.getText().toString()) < 1) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Alert");
            ad.setMessage("We need the number of people in your party to make a reservation request.");
            ad.setNeutralButton("Ok", null);
            progressBar.setVisibility(View.GONE);
            ad.show();
            makeReqBtn.setEnabled(true);
        } else if (dateText.getText().toString().length() == 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Alert");
            ad.setMessage("We need the date and time to make a resource request.");
            ad.setNeutralButton("Ok", null);
            progressBar.setVisibility(View.GONE);
            ad.show();
            makeReqBtn.setEnabled(true);
        } else if (!validateTime()) {
            progressBar.setVisibility(View.GONE);
            makeReqBtn.setEnabled(true);
        } else {
            // Make request
            Resource.requestResourceWithSize(this, numInParty.getText().toString(), resource.resourceType, caddieSwitch.isChecked(), notes.getText().toString(), resource.resourceID, dateText.getText().toString(), responseSpinner.getSelectedItem().toString(), new Resource.RequestResourceCallback() {
                @Override
                public void callback(String error) {
                    // null means success. The dialog can't be cancelled, so the only way out is
                    // Ok, which closes the screen.
                    if (error == null) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(ResourceRequestActivity.this);
                        ad.setTitle("Message");
                        ad.setMessage("Request Received." + " We will send a confirmation shortly.");
                        ad.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        ad.setCancelable(false);
                        progressBar.setVisibility(View.GONE);
                        ad.show();
                    } else {
                        AlertDialog.Builder ad = new AlertDialog.Builder(ResourceRequestActivity.this);
                        ad.setTitle("Alert");
                        ad.setMessage("Error Proessing request. Please try again.");
                        // The error dialog also closes the screen on Ok, so trying again means
                        // opening the screen again.
                        ad.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        progressBar.setVisibility(View.GONE);
                        ad.show();
                    }
                }
            });
        }
    }
}
