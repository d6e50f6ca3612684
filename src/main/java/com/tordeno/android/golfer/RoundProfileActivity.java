/*
 * Lets a golfer pick a course, tee box, cart number and starting hole, then starts a round on the
 * server and opens the round screen. The course field starts on the first home course. The device
 * location feeds a course autocomplete adapter, and choosing a suggestion updates courseID and
 * isPacesetterCourse and reloads the tees. populateTees fetches tees for the current courseID, so
 * courseID must be set before each call, and startRound reads the tee chosen in the spinner it
 * fills. Location comes from the last known fix or else from a single update, whose listener is
 * removed on the first fix or in onDestroy.
 */
package com.tordeno.android.golfer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.android.util.Common;
import com.tordeno.android.util.Preferences;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.CoursesAutoCompleteAdapter;
import com.tordeno.android.widget.ListItem;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoundProfileActivity extends ProgressDialogActivity implements AdapterView.OnItemClickListener {

    /**
     * Created on the first onMyLocationChange call, possibly with a null location, and only
     * updated after that; onItemClick reads raw course JSON from it.
     */
    protected CoursesAutoCompleteAdapter autoCompleteAdapter;
    protected CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView autoCompleteTextView;
    /**
     * Course rows from Common; the code reads the name at index 0 and the id at index 1 of the
     * first row.
     */
    protected String[][] homeCourses;
    /**
     * Course id sent with tee loads and with the new round. It starts as the first home course and
     * is replaced by each chosen suggestion.
     */
    protected String courseID;
    /**
     * Stays true until a suggestion is chosen; after that it is true only when the chosen course
     * has a non-null short_code. It is passed on to the round screen.
     */
    protected boolean isPacesetterCourse;
    protected LocationManager locationManager;
    protected Location myLocation;
    /**
     * Set only when no last known location was found; onDestroy removes it if it is still
     * registered.
     */
    protected LocationListener locationListener;
    final String TAG = "RoundProfileActivity";
    protected RoundProfileActivity thisActivity;
    protected ListView defaultList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hiding the action bar is best effort; any exception here is ignored.
        try {
            getSupportActionBar().hide();
        } catch(Exception e){

        }

        setContentView(R.layout.activity_round_profile);

        isPacesetterCourse=true;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        autoCompleteTextView = (CoursesAutoCompleteAdapter.CoursesAutoCompleteTextView) findViewById(R.id.round_profile_course);
        autoCompleteTextView.setThreshold(0);

        homeCourses = Common.getCourses(this);

        // Needs at least one home course; an empty array throws here, during onCreate.
        String firstCourse = homeCourses[0][0];
        courseID = homeCourses[0][1];
        // The first course's name is shown as a hint, not as text, so the field stays empty for
        // typing while courseID already points to that course.
        autoCompleteTextView.setHint(firstCourse);
        autoCompleteTextView.setSelectAllOnFocus(true);

        TextView defaultsLabel = (TextView) findViewById(R.id.round_profile_default_courses_label);
        defaultList = (ListView) findViewById(R.id.round_profile_default_courses);
        defaultList.setVisibility(View.GONE);
        defaultsLabel.setVisibility(View.GONE);

        Criteria criteria = new Criteria();
        // Below version 23 the permission is granted at install, so the run-time check only
        // applies on newer versions. Passing false to getBestProvider also allows providers that
        // are switched off.
        if(Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            } catch (SecurityException e1) {
                Log.i("permissions","security exception while trying to get last known location");
            }
        }

        // With a cached fix the adapter is built at once and no listener is registered.
        if(myLocation != null){
            onMyLocationChange(myLocation);
        }
        else{
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Define a listener that responds to location updates
            final Activity activity = this;
            // Takes one fix only: the first update feeds the adapter and then unregisters this
            // listener.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the location provider.
                    onMyLocationChange(location);
                    // Now let's disconnect our listener so that we don't get more updates
                    locationManager.removeUpdates(this);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {
                    Toast t = Toast.makeText(activity,"GPS is disabled so we won't be able to keep pacing information or know the location to deliver your food and beverage order. Please enable it and restart your round for the best experience.",Toast.LENGTH_LONG);
                    t.show();
                }
            };

            // Register the listener with the Location Manager to receive location updates
            if(locationManager.getAllProviders().contains("network")) {
                if(Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Zero minimum time and distance ask for updates as often as the provider
                        // sends them; the listener still stops after the first one.
                        locationManager.requestLocationUpdates("network", 0, 0, locationListener);
                    } catch (SecurityException e) {
                        Log.i("permissions","security exception while trying to request location updates");
                    }
                }
            }
            else{
                String bestLocationProvider = locationManager.getBestProvider(criteria, true);
                if(bestLocationProvider != null && (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    try {
                        locationManager.requestLocationUpdates(bestLocationProvider, 0, 0, locationListener);
                    } catch (SecurityException e) {
                        Log.i("permissions","security exception while trying to request location updates");
                    }
                }
            }

            // Runs with a null location so the autocomplete adapter and its listeners exist before
            // any fix arrives; a later fix then only updates the adapter's location.
            onMyLocationChange(myLocation);
        }

        Log.d(TAG,"Course ID: " + courseID);
        // Loads the tees for the first home course's id set above.
        populateTees();

    }

    @Override
    protected void onDestroy() {
        // The one-shot listener is still registered when no fix arrived before the screen closed.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * The first call creates the adapter and makes this activity the click handler for
     * suggestions; later calls only pass the new location to the existing adapter.
     */
    private void onMyLocationChange(Location location){
        myLocation = location;
        if(autoCompleteAdapter != null){
            autoCompleteAdapter.setLocation(myLocation);
        }
        else{
            autoCompleteAdapter = new CoursesAutoCompleteAdapter(this,R.layout.list_item,myLocation);
            Log.d(TAG,"autoCompleteAdapter created: " + autoCompleteAdapter.toString());
            autoCompleteTextView.setAdapter(autoCompleteAdapter);
            autoCompleteTextView.setOnClickListener(autoCompleteTextView);
            autoCompleteTextView.setOnItemClickListener(this);
        }

    }


    /**
     * Loads the tee boxes for the current courseID into the spinner, replacing the previous
     * adapter. Each item pairs tee_name with course_tee_id; a failed load empties the spinner.
     */
    private void populateTees() {
        // Final so the reply callback can set the adapter on this spinner.
        final Spinner courseTeesSpinner = (Spinner) findViewById(R.id.round_profile_tee_box);

        try {
            final Activity activity = this;
            WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    Log.i("Result:", result);
                    try {
                        JSONArray tees = new JSONArray(result);

                        Collection<ListItem> teeCollection = new ArrayList<ListItem>();

                        for(int i = 0; i < tees.length(); i++){
                            JSONObject tee = tees.getJSONObject(i);
                            // ListItem pairs the display name with the numeric id; startRound
                            // later sends that id as course_tee_id.
                            teeCollection.add(new ListItem(tee.getString("tee_name"), tee.getInt("course_tee_id")));
                        }

                        ArrayAdapter<ListItem> courseTeeAdapter = new ArrayAdapter<ListItem>(activity, android.R.layout.simple_spinner_item);
                        courseTeeAdapter.addAll(teeCollection);
                        courseTeeAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        courseTeesSpinner.setAdapter(courseTeeAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No tees shown, so the previous course's tees cannot be sent with this one.
                        courseTeesSpinner.setAdapter(null);
                    }

                }
            };

            // Text that WebRequest shows while the request runs.
            request.progressMessage = "Loading...";

            Log.d(TAG, "courseID: " + courseID);
            Log.d(TAG, "this.courseID: " + this.courseID);

            // The path uses courseID at call time, so callers must update courseID first, as
            // onItemClick does.
            String path = String.format("courses/%s/tees", this.courseID);
            Log.d(TAG, "final path for tee update: " + path);

            request.execute(new String[]{path, "true", "get"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the cart number, posts a new round, then opens the round screen and closes this one.
     * A reply without a round id shows an error message; other failures are printed and swallowed.
     */
    public void startRound(View view) {
        try {
            Log.d(TAG,"Starting round.");
            Spinner courseTeesSpinner = (Spinner) findViewById(R.id.round_profile_tee_box);
            // If the tee load failed, the spinner has no adapter, so this is null and getValue
            // below throws; the outer catch prints the error and no round is started.
            ListItem selectedTee = (ListItem) courseTeesSpinner.getSelectedItem();
            EditText cartNumber = (EditText) findViewById(R.id.round_profile_cart_number);
            final EditText startHoleNumber = (EditText) findViewById(R.id.round_profile_start_hole);
            // The golfer id is read from the secure preferences store. It is used both in the
            // request path and as an extra for the round screen.
            final String golferID = new SecurePreferences(this, "secure-preferences", "SECURE_PREFERENCES_KEY", true).getString("golfer_id");

            // An empty cart number stops here with a message; "0" is accepted for a golfer who is
            // walking.
            if (cartNumber.getText().length() == 0) {
                Toast.makeText(this, "Please enter your cart number, or 0 if walking", Toast.LENGTH_LONG).show();
            } else {

                // Hides the keyboard for each of the three input fields before the request starts.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cartNumber.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(startHoleNumber.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(),0);

                JSONObject round = new JSONObject();

                round.put("course_id", this.courseID);
                round.put("course_tee_id", selectedTee.getValue());
                round.put("cart_number", cartNumber.getText());
                // A blank start hole is sent as "1"; the intent extra below applies the same rule,
                // so both values match.
                round.put("start_hole_number", startHoleNumber.getText().toString().equals("") ? "1" : startHoleNumber.getText().toString());

                final Activity activity = this;
                WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
                    @Override
                    public void onPostExecute(String result) {
                        Log.i("Result:", result);
                        try {
                            JSONObject response = new JSONObject(result);
                            Intent i = new Intent(activity, RoundExperienceActivity.class);
                            // getInt throws when the reply has no numeric id. That goes to the
                            // catch below, which shows the error toast and keeps this screen open.
                            i.putExtra("round_id", response.getInt("id"));
                            i.putExtra("course_id", RoundProfileActivity.this.courseID);
                            i.putExtra("golfer_id", golferID);
                            i.putExtra("start_hole_number", startHoleNumber.getText().toString().equals("") ? "1" : startHoleNumber.getText().toString());

                            i.putExtra("is_pacesetter_course", isPacesetterCourse);
                            RoundProfileActivity.this.startActivity(i);

                            // Stores in_round as 1 in preferences before finish removes this
                            // screen from the back stack.
                            Preferences.putInt(activity, "in_round", 1);

                            activity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Sorry, there was an error in your request.", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                request.progressMessage = "Starting...";

                String path = String.format("golfers/%s/rounds", golferID);
                // The fourth array element is the JSON body of the POST.
                request.execute(new String[]{path, "true", "post", round.toString()});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG,"View instance id:" + parent.getId());
        try {
            // getRawItem returns the course JSON behind the tapped suggestion.
            JSONObject course = autoCompleteAdapter.getRawItem(position);
            Log.d(TAG,"Course Details: " + course.toString());
            this.courseID = course.getString("course_id");
            // A course counts as a pacesetter course only when short_code is present and not JSON
            // null.
            isPacesetterCourse=!course.isNull("short_code");

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
            // The chosen course is shown as a hint, like the first course. courseID is set before
            // populateTees so the tees match the chosen course.
            autoCompleteTextView.setHint(course.getString("course_name"));
            populateTees();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
