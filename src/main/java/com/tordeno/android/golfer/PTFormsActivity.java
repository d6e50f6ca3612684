/*
 * Builds a form screen at run time from a field count and per-field string arrays passed as intent
 * extras, then turns the filled-in values into one text message. onCreate walks the field configs
 * once and adds a label and a view for each field to the field wrapper. Each input view gets its
 * field index as its view id, and each label is kept in labelArray. The send button walks the same
 * configs again, checks required paragraphs and pickers, appends each answer to the message and
 * hands it to Communicate.sendFormsMessage. Header images load in the background through
 * DownloadImageTask, and convertDPtoPX turns the dp heights in the configs into pixels.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordeno.android.util.Communicate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class PTFormsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptforms_layout);
        LinearLayout ll = (LinearLayout) findViewById(R.id.field_wrapper);
        ll.setPadding(20, 20, 20, 40);
        ll.setBackgroundColor(0xFF333333);
        // The subject is wrapped in single quotes and followed by " Form", so a subject of Lesson
        // becomes 'Lesson' Form; this same string is the title, the first line of the sent message
        // and the subject passed to the sender.
        final String subject = "'" + getIntent().getExtras().getString("subject") + "' Form";
        final String confirmMsg = getIntent().getExtras().getString("confirmMsg");
        // With no fieldCount extra the count is 0, so no fields are built and the message holds
        // only the subject.
        final Integer fieldCount = getIntent().getExtras().getInt("fieldCount", 0);
        final String who =  getIntent().getExtras().getString("who");
        setTitle(subject);
        // Indexed by field position and filled with the on-screen label text, including any
        // (Required) suffix; the send handler reads it back for its error messages.
        final String[] labelArray = new String[fieldCount];
        // Place the window at the top without dimming what is behind it
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);




        for (int x = 0; x < fieldCount; x++) {
            // Field configs are read from extras offset by six, so field 0 comes from formField6
            // and field 2 from formField8; formFieldName only appears in log lines.
            String fieldConfigName = "formField" + (x + 6);
            String formFieldName = "formField" + x;
            Log.d(ContentValues.TAG, "Created labels: " + fieldConfigName + " " +
                    formFieldName);
            // Index 0 holds the field type and index 1 the label, and the meaning of later indexes
            // depends on the type, as read in the switch below; a missing extra for an index makes
            // this null and the next index read throws.
            String[] fieldConfig = getIntent().getExtras().getStringArray(fieldConfigName);
            TextView labelField = new TextView(this);
            labelField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Log.d(ContentValues.TAG, "programmatically created label for " + formFieldName);
            // Index 2 is compared for every type; paragraphs and pickers use it as the required
            // flag, while detail fields hold their text there and header images their URL.
            if (fieldConfig[2].contentEquals("required")) {
                labelField.setText(fieldConfig[1] + " (Required)");
                //keep the labels in an array so they can be retrieved later and put in error messages
                labelArray[x] = labelField.getText().toString();
            } else {
                labelField.setText(fieldConfig[1]);
                //keep the labels in an array so they can be retrieved later and put in error messages
                labelArray[x] = labelField.getText().toString();
            }
            labelField.setPadding(20, 10, 20, 10);

            // Header images get no label

            if (!fieldConfig[0].equals("headerimage")) {
                ll.addView(labelField);
            }


            switch (fieldConfig[0]) {
                case "paragraph":
                    // Paragraph config: index 3 is the height in dp and index 4 the hint, and
                    // index 2 decides whether send rejects a blank entry.
                    int paraHeight = Integer.parseInt(fieldConfig[3]);
                    EditText formField = new EditText(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(20, 10, 20, 20);
                    params.height = convertDPtoPX(paraHeight);
                    formField.setLayoutParams(params);
                    Log.d(ContentValues.TAG, "programmatically created " + formFieldName);
                    // The field index becomes the view id so the view can be found again with
                    // findViewById.
                    formField.setId(x);
                    formField.setHint(fieldConfig[4]);
                    formField.setGravity(Gravity.TOP | Gravity.LEFT);
// Background and padding so edit fields are more distinct from detail areas
                    formField.setBackgroundColor(0xFFCCCCCC);
                    formField.setPadding(20,20,20,20);

                    ll.addView(formField);
                    break;
                case "detail":
                    // Detail config: index 2 is read-only text shown in a selectable box and index
                    // 3 the height in dp; send never puts this text into the message.
                    int detailHeight = Integer.parseInt(fieldConfig[3]);
                    String detailField = fieldConfig[1];
                    String detailContent = fieldConfig[2];
                    TextView editField = new TextView(this);
                    editField.setText(detailContent);
                    editField.setTextIsSelectable(true);
                    editField.setTextSize(16);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.setMargins(20, 10, 20, 20);
                    params2.height = convertDPtoPX(detailHeight);
                    editField.setLayoutParams(params2);
                    editField.setId(x);

// Detail fields stand apart from edit fields
                    editField.setBackgroundColor(0xFFEEEEEE);

                    editField.setTextColor(0xFF000000);
                    editField.setPadding(20,20,20,20);


                    ll.addView(editField);
                    break;
                case "headerimage":
                    ImageView imageView = new ImageView (this) ;
                    // The view is added before its size is set because getLayoutParams returns
                    // null until the view has a parent; adding it to the LinearLayout gives it
                    // default params to edit.
                    ll.addView(imageView);
                    
                    float scale = getResources ().getDisplayMetrics ().density ;
                    int dpWidthInPx ;
                    int dpHeightInPx ;
// The image height is optional
                    if (!fieldConfig[3].equals("")) {
                        // Index 3 is a height in dp scaled by screen density, e.g. 150dp at
                        // density 2.0 gives 300px; when it is empty the default height from
                        // addView is kept.
                        int height = Integer.parseInt (fieldConfig[3]) ;
                        dpHeightInPx = (int) (height * scale);
                        imageView.getLayoutParams ().height = dpHeightInPx ;
                    }
                    //Always sets the width to 290dp
                    dpWidthInPx  = (int) (290 * scale) ;
                    // At density 3.0 the width is 870px, and CENTER_CROP fills that box and crops
                    // whatever overflows it.
                    imageView.getLayoutParams ().width = dpWidthInPx ;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Index 2 is the image URL; the download runs off the main thread and sets the
                    // bitmap when done, so the form shows before the image arrives.
                    new DownloadImageTask(imageView)
                            .execute(fieldConfig[2]);
                   break;

                case "timepicker":
                    ArrayList<String> timeSpinnerArray = new ArrayList<String>();
                    // Time picker config: index 3 height in dp, 4 prompt, 5 and 6 the first and
                    // last hour on a 24-hour clock, 7 the minutes between entries.
                    int tpHeight = Integer.parseInt(fieldConfig[3]);
                    String tpPrompt = fieldConfig[4];
                    int startHour = Integer.parseInt(fieldConfig[5]);
                    int endHour = Integer.parseInt(fieldConfig[6]);
                    int minuteIncrement = Integer.parseInt(fieldConfig[7]);
                    // The prompt goes first so an untouched spinner shows it, and send treats that
                    // value as no choice made.
                    timeSpinnerArray.add(tpPrompt);
                    // Both end hours are included and each gets a full set of minutes, e.g. hours
                    // 8 to 9 every 30 minutes give 8:00 AM, 8:30 AM, 9:00 AM, 9:30 AM.
                    for(int i = startHour; i<=endHour; i++){
                        String amPm;
                        if(i<12){amPm = "AM";}else{amPm="PM";}
                        String displayHour;
                        // Hours up to 12 keep their number, so 12 shows as 12 PM and 0 as 0 AM,
                        // while 13 to 23 drop twelve, so 14 shows as 2 PM.
                        if(i>=13){displayHour = Integer.toString(i-12);}
                        else{displayHour = Integer.toString(i);}
                        // minuteIncrement has to be above zero for this loop to end; with 15 it
                        // yields minutes 00, 15, 30 and 45.
                        for(int j = 0; j<60; j+=minuteIncrement){
                            final String displayTime = String.format("%s:%02d %s", displayHour,j,amPm);
                            timeSpinnerArray.add(displayTime);
                        };

                        }

                    final Spinner timeSpinner = new Spinner(this);
                    ArrayAdapter<String> timeSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, timeSpinnerArray);
                    timeSpinner.setAdapter(timeSpinnerArrayAdapter);
                    timeSpinner.setId(x);
                    LinearLayout.LayoutParams tpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    tpParams.height = convertDPtoPX(tpHeight);
                    timeSpinner.setLayoutParams(tpParams);
                    ll.addView(timeSpinner);
                    break;


                case "datepicker":
                    ArrayList<String> dateSpinnerArray = new ArrayList<String>();
                    // Date picker config: index 3 height in dp, 4 prompt, 5 days from today to
                    // start from, 6 number of dates, 8 a SimpleDateFormat pattern.
                    int dpHeight = Integer.parseInt(fieldConfig[3]);
                    String dpPrompt = fieldConfig[4];
                    int startDays = Integer.parseInt(fieldConfig[5]);
                    int endDays = Integer.parseInt(fieldConfig[6]);
                    SimpleDateFormat sdf = new SimpleDateFormat(fieldConfig[8]);
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    c.add(Calendar.DATE, startDays);
                    dateSpinnerArray.add(dpPrompt);

                    // The day is advanced before each format, so the first date listed is one day
                    // after the start: with start 0 and count 3 the list holds tomorrow and the
                    // two days after it.
                    for(int i = 0; i<endDays; i++) {

                        c.add(Calendar.DATE, 1);
                        dateSpinnerArray.add(sdf.format(c.getTime()));
                         }

                    Spinner dateSpinner = new Spinner(this);
                    ArrayAdapter<String> dateSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, dateSpinnerArray);
                    dateSpinner.setAdapter(dateSpinnerArrayAdapter);
                    dateSpinner.setId(x);
                    LinearLayout.LayoutParams dpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    dpParams.height = convertDPtoPX(dpHeight);
                    dateSpinner.setLayoutParams(dpParams);
                    ll.addView(dateSpinner);
                    break;

                case "picker":
                    // Picker config: index 3 height in dp, 4 prompt, 5 a comma-separated option
                    // list; Red,Blue gives prompt, Red, Blue, and spaces after commas stay in the
                    // options.
                    int pHeight = Integer.parseInt(fieldConfig[3]);
                    String pPrompt = fieldConfig[4];
                    ArrayList<String> spinnerArray = new ArrayList<String>(Arrays.asList(fieldConfig[5].split(",")));
                    spinnerArray.add(0, pPrompt);
                    Spinner spinner = new Spinner(this);
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, spinnerArray);
                    spinner.setAdapter(spinnerArrayAdapter);
                    spinner.setId(x);
                    LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    pParams.height = convertDPtoPX(pHeight);
                    spinner.setLayoutParams(pParams);
                    ll.addView(spinner);
                    break;

            }
        }
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The message starts with the subject and a blank line; each accepted field adds
                // "label: value" and another blank line, using the config label without the
                // (Required) suffix.
                String msg = subject + "\r\n \r\n";
                String confirmTitle = subject;
                String confirmDialog;
                // Without a confirmMsg extra the confirmation falls back to a stock sentence.
                if (confirmMsg == null) {
                    confirmDialog = "Your information has been sent.";
                } else {
                    confirmDialog = confirmMsg;
                }


                // Fields are checked in order, and the first required one left empty shows its
                // error and returns, so nothing is sent and later fields go unchecked.
                for (int fieldPointer = 0; fieldPointer < fieldCount; fieldPointer++) {
                    String fieldPointerString = Integer.toString(fieldPointer);
                    int resID = getResources().getIdentifier(fieldPointerString, "id", getPackageName());
                    String fieldConfigName = "formField" + (fieldPointer + 6);
                    //get the individual fields

                    String[] fieldConfig = getIntent().getExtras().getStringArray(fieldConfigName);
                    //check to see if the fields are required.  if so validate


                    if (fieldConfig[0].equals("paragraph")) {
                        final EditText formField = (EditText) findViewById(resID);
                        // Entries of only whitespace count as empty after trim.
                        if (fieldConfig[2].equals("required") && formField.getText().toString().trim().equals("")) {

                            formField.setError(labelArray[fieldPointer] + " is a required field");
                            new AlertDialog.Builder(PTFormsActivity.this)
                                    .setTitle("Required")
                                    .setMessage(labelArray[fieldPointer] + " is a required field")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                            //NOTE THAT I RETURN INSTEAD OF BREAK HERE
                            return;
                        } else {
                            // Clearing the error removes a marker left by an earlier failed send.
                            formField.setError(null);
                            msg = msg.concat(fieldConfig[1] + ": " + formField.getText().toString() + "\r\n \r\n");
                        }
                    }
                    // Detail and header image fields match neither branch, so they never reach the
                    // message.
                    if (fieldConfig[0].equals("datepicker") || fieldConfig[0].equals("timepicker") || fieldConfig[0].equals("picker")) {
                        final Spinner spinner = (Spinner) findViewById(resID);
                        // The selected row is a TextView from the dropdown_item layout, and the
                        // error marker goes on it because Spinner has no setError of its own.
                        TextView errorText = (TextView)spinner.getSelectedView();
                        // A required picker counts as unanswered while its selected text equals
                        // index 4, the prompt placed at position 0.
                        if (fieldConfig[2].equals("required") && spinner.getSelectedItem().toString().trim().equals(fieldConfig[4])) {
                            errorText.setError(labelArray[fieldPointer] + " is a required field");
                            new AlertDialog.Builder(PTFormsActivity.this)
                                    .setTitle("Required")
                                    .setMessage(labelArray[fieldPointer] + " is a required field")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                            //NOTE THAT I RETURN INSTEAD OF BREAK HERE
                            return;
                        } else {
                            errorText.setError(null);
                            msg = msg.concat(fieldConfig[1] + ": " + spinner.getSelectedItem().toString() + "\r\n \r\n");

                        }
                    }
                }
                Log.d(ContentValues.TAG, "Message: " + msg + " Confirm Title/Message: " + confirmTitle + confirmDialog);
                // A send that cannot be started is told and keeps the form open, without the
                // confirmation dialog below.
                try {
                    // The recipient from the who extra and the quoted subject travel with the
                    // built message.
                    Communicate.sendFormsMessage(who, subject, PTFormsActivity.this, msg);
                } catch (IOException | URISyntaxException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(PTFormsActivity.this)
                            .setTitle(confirmTitle)
                            .setMessage("Your information could not be sent.")
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    return;
                }

                // Reached only when the send started without an exception; pressing OK closes the
                // form.
                new AlertDialog.Builder(PTFormsActivity.this)
                        .setTitle(confirmTitle)
                        .setMessage(confirmDialog)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });
    }

    /**
     * Loads one image URL in the background and puts the result into the ImageView given to the
     * constructor.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String urldisplay;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used; any exception while opening or decoding is logged and leaves
         * the result null, and decodeStream also returns null for data it cannot decode.
         */
        protected Bitmap doInBackground(String... urls) {
            urldisplay = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after the download; a null bitmap leaves the view without an
            // image.
            bmImage.setImageBitmap(result);
        }
    }
    /**
     * Converts dp to whole pixels as dp times screen density, dropping the fraction: 40dp at
     * density 2.625 is 105px, and 41dp is 107px.
     */
    int convertDPtoPX(int desiredDP){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDP, getResources().getDisplayMetrics());
    }
}
