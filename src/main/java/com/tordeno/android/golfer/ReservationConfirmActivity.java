/*
 * Shows one reservation slot taken from intent extras, with an optional option picker and a notes
 * field, and posts the booking through WebRequest when the member confirms. onCreate copies the
 * extras into fields and sets up the picker, whose listener keeps pickerValue current. When the
 * confirm button is clicked, the listener from handleConfirm reads those fields, the notes text
 * and the picker state to build the JSON body. The response code then decides whether the screen
 * closes, stays open or returns to GolferMainActivity.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.WebRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ReservationConfirmActivity extends Activity {

    /**
     * Grid position of the chosen slot, read from extras with 0 as the default and sent as
     * col_index and row_index.
     */
    private int colIndex;
    private int rowIndex;
    /**
     * Date in the form sent to the API as requested_date; displayDate is only shown on screen.
     */
    private String apiDate;
    private String resourceCode;
    private String displayDate;
    private String cellReference;
    private String pickerLabel;
    private String pickerOptions;

    private String TAG = "ResConfActivity";
    /**
     * Stays N/A until the picker reports a choice after its label.
     */
    private String pickerValue = "N/A";

    /**
     * Becomes the picker label only when options are given, so with no picker the extra text sent
     * is "N/A: N/A".
     */
    private String pickerTitle;
    private String extraText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_confirm);

        // Place the window at the top without dimming what is behind it
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // Default picker values
        pickerValue = "N/A";
        pickerTitle = "N/A";

        // Setup temp variables to be pulled onto the screen and sent to the API
        Intent info = getIntent();
        resourceCode = info.getStringExtra("resource_code");
        displayDate = info.getStringExtra("display_date");
        apiDate = info.getStringExtra("api_date");
        colIndex = info.getIntExtra("col_index", 0);
        rowIndex = info.getIntExtra("row_index", 0);
        cellReference = info.getStringExtra("cell_reference");
        pickerLabel =  info.getStringExtra("picker_label");
        pickerOptions = info.getStringExtra("picker_options");



        // Setup the input fields on screen for sending back to the API
        TextView dateText = (TextView) findViewById(R.id.display_date);
        TextView cellText = (TextView) findViewById(R.id.cell_identifier);

        dateText.setText(displayDate);
        cellText.setText(cellReference);
        final Spinner spinner = (Spinner) findViewById(R.id.custom_rez_picker);

        if (pickerOptions != null) {

            // picker_options is a comma-separated list and the label is put in front as entry 0,
            // e.g. Cart,Walk gives label, Cart, Walk.
            ArrayList<String> spinnerArray = new ArrayList<String>(Arrays.asList(pickerOptions.split(",")));
            spinnerArray.add(0, pickerLabel);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, spinnerArray);
            spinner.setAdapter(spinnerArrayAdapter);
            // Set the spinner height so it gets drawn correctly
            ViewGroup.LayoutParams params = spinner.getLayoutParams();
            params.height = convertDPtoPX( 40);
            spinner.setLayoutParams (params);
            spinner.setVisibility(View.VISIBLE);
            pickerTitle = pickerLabel;

        } else {
            // INVISIBLE keeps the spinner's space in the layout instead of collapsing it.
            spinner.setVisibility(View.INVISIBLE);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The value sent is whatever this last stored. If no selection is ever reported, or
                // the label at position 0 is the one selected, it is "N/A".
                pickerValue = i == 0 ? "N/A" : spinner.getSelectedItem().toString();

                Log.d(TAG, "Picker: " + pickerValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        Button confirmButton = (Button) findViewById(R.id.confirm_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        confirmButton.setOnClickListener(handleConfirm(this));
    }

    /**
     * Notes are looked up through the given activity inside onClick, so their text is read when
     * confirm is pressed, as are the picker fields.
     */
    private View.OnClickListener handleConfirm(final Activity activity) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The anonymous subclass handles the reply in onPostExecute, using the
                // responseCode and didError fields it inherits from WebRequest.
                WebRequest request = new WebRequest(v.getContext(), getString(R.string.api_base_url)) {
                    public void onPostExecute(final String result) {

                        // A 404 result sets result code 1 so the caller can tell the spot was
                        // taken. A 429 result finishes without setting a result. Any other failure
                        // keeps this screen open, so the member can try again.
                        if (responseCode == 404) {
                            Toast toast = Toast.makeText(ReservationConfirmActivity.this.getBaseContext(), "Sorry, that spot is unavailable.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 50);
                            toast.show();
                            ReservationConfirmActivity.this.setResult(1);
                            ReservationConfirmActivity.this.finish();
                        } else if(responseCode == 429) {
                            Toast toast = Toast.makeText(ReservationConfirmActivity.this.getBaseContext(), "Maximum reservations reached. Contact the club for support.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 50);
                            toast.show();
                            ReservationConfirmActivity.this.finish();
                        } else if (didError) {
                            Toast toast = Toast.makeText(ReservationConfirmActivity.this.getBaseContext(), "Sorry, your spot could not be booked. Please try again.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 50);
                            toast.show();
                        } else{
                            Toast toast = Toast.makeText(ReservationConfirmActivity.this.getBaseContext(), "Congratulations, your spot is booked.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 50);
                            toast.show();
                            // On success the member goes back to the main screen;
                            // FLAG_ACTIVITY_CLEAR_TOP removes activities above GolferMainActivity
                            // when it is already in the task.
                            Intent show = new Intent(ReservationConfirmActivity.this.getApplicationContext(), GolferMainActivity.class);
                            show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(show);

                        }
                    }
                };
                request.progressMessage = "Sending...";
                // The path holds the client id, fetched through ApplicationPS with
                // R.string.client_id also passed, and the slot's resource code, e.g.
                // clients/42/reservationresource/TEE1.
                String path = String.format("clients/%s/reservationresource/%s",
                        ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),
                        resourceCode);

                EditText notes = (EditText) activity.findViewById(R.id.notes_text);

                JSONObject confirmRequest = new JSONObject();
                // A JSONException from put is only printed, and the request still goes out with
                // the keys put so far.
                try {
                    confirmRequest.put("requested_date", apiDate);
                    confirmRequest.put("row_index", rowIndex);
                    confirmRequest.put("col_index", colIndex);
                    confirmRequest.put("reservation_notes", notes.getText());
                    confirmRequest.put("cell_identifier", cellReference);
                    // Joins the picker title and choice, e.g. "Cart: Walk".
                    confirmRequest.put("extra_text", pickerTitle + ": " + pickerValue);
                } catch (Exception e){
                    e.printStackTrace();
                }
                Log.d(TAG, confirmRequest.toString());
                // The JSON body travels as the fourth argument after the path, "true" and the POST
                // method.
                request.execute(new String[] { path, "true", "POST",  confirmRequest.toString()});
            }
        };
    }

    // Converts a dp value to pixels
    int convertDPtoPX(int desiredDP){
        // Multiplies dp by screen density and drops the fraction, so the 40dp spinner height is
        // 60px at density 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDP, getResources().getDisplayMetrics());
    }
}
