/*
 * Shows the golfer's active reservations as a list sorted by start time, and lets each row be
 * deleted after a confirmation. onCreate calls loadCurrentRes, whose GET reply fills
 * reservationsFormatted and builds reservationsAdapter on it. deleteResConfirm later reads that
 * same list by row position; on confirmation it removes the row while deleteResPut sends the
 * delete as a PUT. The list and adapter are shared state, so deleting depends on the load reply
 * having already set both.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReservationListActivity extends Activity {


    /**
     * Holds one map per reservation with the display fields and the raw start string; the adapter
     * shows this list directly, so its order is the row order on screen.
     */
    private List<Map<String, String>> reservationsFormatted;
    SimpleAdapter reservationsAdapter;
    private List<JSONObject> reservations;
    private String TAG = "ReservationListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_list);
        loadCurrentRes();
    }



    /**
     * Requests the active reservations for the stored golfer id. In the reply callback it rebuilds
     * reservationsFormatted, sorts it, attaches a new adapter and sizes the list to fit every row.
     */
    private void loadCurrentRes() {

       ListView reservationListView = (ListView) findViewById(R.id.reservationListView);

        reservationListView.setFastScrollEnabled(true);
        reservationListView.setScrollingCacheEnabled(true);
        final Activity activity = this;
        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                Log.i("Result:", result);

                try {

                    // Rebuilt on every reply, so a reload replaces earlier rows rather than adding
                    // to them.
                    reservationsFormatted=new ArrayList<Map<String, String>>();
                    JSONArray reservations = new JSONArray(result);

                    // The input pattern must match the server's reservation_start text; a mismatch
                    // makes parse throw, which jumps to the catch below before any adapter is set.
                    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat output = new SimpleDateFormat("MMM dd, yyyy");

                    for (int i = 0; i < reservations.length(); i++) {
                        JSONObject reservation = reservations.getJSONObject(i);

                        Map<String, String> reservationMap = new HashMap<String,String>();

                        // getString throws when a key is missing, which also aborts the whole load
                        // through the catch below.
                        reservationMap.put("client_reservation_id",reservation.getString("client_reservation_id"));
                        reservationMap.put("row_index",reservation.getString("row_index"));
                        reservationMap.put("col_index",reservation.getString("col_index"));
                        reservationMap.put("cell_identifier",reservation.getString("cell_identifier"));


                        // Date formatting made below; the raw start string is kept for sorting.
                        Date rawStart = input.parse(reservation.getString("reservation_start"));
                        // Kept next to the formatted date because the comparator below needs it;
                        // the "MMM dd, yyyy" text would not sort in time order.
                        reservationMap.put("raw_res_start_string",reservation.getString("reservation_start"));
                        String formattedStart = output.format(rawStart);
                        reservationMap.put("reservation_start", formattedStart);
                        Log.d(TAG,formattedStart);

                        reservationMap.put("reservation_end",reservation.getString("reservation_end"));

                        reservationsFormatted.add(reservationMap);

                    }

                    // Sort ArrayList of HashMaps -> Based On reservation_start date.
                    Collections.sort(reservationsFormatted,
                            new Comparator<Map<String, String>>() {
                                @Override
                                public int compare(Map<String, String> m1, Map<String, String> m2) {
                                    // The input pattern has fixed-width, zero-padded fields from
                                    // year down to second, so comparing these strings as text
                                    // gives the same order as comparing the times.
                                    return m1.get("raw_res_start_string")
                                    .compareTo(m2.get("raw_res_start_string"));
                                }
                            });

                    // Binds each map's "reservation_start" and "cell_identifier" values to the two
                    // text views of a row, pairing the two arrays by position.
                    reservationsAdapter = new SimpleAdapter(activity,
                            reservationsFormatted,
                            R.layout.reservation_list_item,
                            new String[] {"reservation_start","cell_identifier"},
                            new int[] {R.id.resDateTextView, R.id.resLocationTextView});

                    reservationListView.setAdapter(reservationsAdapter);


                    // Gives the list a fixed height of 80 dp per row. For example, at 320 dpi one
                    // row is 80 × 320 / 160 = 160 px, so three reservations give 480 px; with no
                    // reservations the height is 0.
                    float itemHeight = convertDpToPx(80,context);
                    Log.d(TAG,Float.toString(itemHeight));
                    int listHeight = Math.round(itemHeight * reservationsFormatted.size());
                        Log.d(TAG,Integer.toString(listHeight));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, listHeight);
                    reservationListView.setLayoutParams(params);

                    ImageButton button = (ImageButton) findViewById(R.id.resDeleteButton);

                } catch (Exception e) {

                    // Any failure in parsing, formatting or layout ends up here and is only
                    // logged.
                    Log.e("ReservationList", e.getMessage());
                    Log.e("ReservationList", "Response: " + responseCode);

                }
            }
        };

        String path = String.format("golfers/%s/reservationsactive", Common.getGolferID(this));
        Log.d("ReservationsList", "Final path: " + path);
        // The array passes the path, "true" and the HTTP method to WebRequest.
        request.execute(new String[] { path,"true","get"});
    }


    /**
     * Called from a row's delete button. getPositionForView maps the button back to its row, and
     * that index matches reservationsFormatted because the adapter shows that list in order.
     */
    public void deleteResConfirm(View v){

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Delete Reservation?");
        ListView reservationListView = (ListView) findViewById(R.id.reservationListView);
        // Position and id are captured when the dialog opens and are used unchanged when Delete is
        // pressed.
        final int itemPosition = reservationListView.getPositionForView(v);
        Map<String,String> reservationMap = reservationsFormatted.get(itemPosition);
        final String reservationIDForDelete = reservationMap.get("client_reservation_id");
        String deleteConfirmText = "Are you sure you want to delete the reservation on " +
                reservationMap.get("reservation_start") + "?";
        builder.setMessage(deleteConfirmText);
        Log.d(TAG,"ReservationID to delete: "+reservationIDForDelete);

        // Add the buttons
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Delete button
                //Pass reservationIDForDelete to Put.
                deleteResPut(reservationIDForDelete);
                // The row is removed right after the request is started, without waiting for its
                // reply, and notifyDataSetChanged redraws the list; the fixed list height set
                // during loading is not recomputed.
                reservationsFormatted.remove(itemPosition);
                reservationsAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();


    }

    /**
     * Sends the delete for one reservation as a PUT to golfers/<golfer
     * id>/reservation/<reservation id>/delete. The reply is logged and passed to WebRequest's own
     * onPostExecute, and any exception from that call is logged.
     */
    private void deleteResPut(String reservationIDForDelete) {

        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                Log.i("Result:", result);
                try {
                    super.onPostExecute(result);
                } catch (Exception e) {
                    Log.d(TAG,"Error in delete:" + e);
                }
            }
        };

        String path = String.format("golfers/%s/reservation/%s/delete",
                Common.getGolferID(this),reservationIDForDelete);
        Log.d(TAG,"Final path for delete: " + path);
        request.execute(new String[]{path, "true", "put"});

    }



    private void refreshRes(){

    }

    public static float convertPxToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPx: it divides by densityDpi / 160, so 160 px at 320 dpi gives 80
        // dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Android treats 160 dpi as the baseline where 1 dp equals 1 px. The scale uses 160f so the
     * division is done in float; for example, 240 dpi gives 1.5 rather than integer 1.
     */
    public static float convertDpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

}
