/*
 * Shows one bookable resource as a grid of cells for a chosen day and lets a member pick a day and
 * then a free cell. onCreate reads the resource code and picker extras, and loadData fetches the
 * reservable days, keeps them for the date dialog and opens the first one through loadDay. loadDay
 * fetches that day's layout, excluded ranges, reservable ranges and taken cells into the details
 * fields, then renderGrid rebuilds the grid from them, using lookup helpers that work on "col:row"
 * references. Tapping a free cell starts ReservationConfirmActivity with request code 1, and a
 * result code of 1 brings the flow back to loadDay for the same day. apiDate and displayDate hold
 * the day last chosen and are shared by the dialog, loadDay and the cell touch listeners.
 */
package com.tordeno.android.golfer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReservationActivity extends AppCompatActivity {

    private String TAG = "ReservationActivity";

    private Button dateButton;

    /**
     * Read from the "resource_code" extra. It goes into both request paths and is passed on to the
     * confirm screen.
     */
    private String resourceCode;

    /**
     * Date string in the form the server expects. loadDay sets it before sending its request, so
     * onActivityResult and the confirm intent use the day most recently requested.
     */
    private String apiDate;
    /**
     * Human-readable form of the chosen day. It is shown on the date button and sent to the
     * confirm screen as "display_date".
     */
    private String displayDate;

    /**
     * The picker label and options are not read here. They are copied from this activity's extras
     * into each confirm intent unchanged.
     */
    private String pickerLabel;
    private String pickerOptions;

    private int calculatedCellWidth;
    private int calculatedCellHeight;

    private Map config;
    /**
     * One map per reservable day, with the keys epoch, gmt, local, display and api. It starts as
     * an empty list so the date dialog can be built before the days request returns.
     */
    private List<Map> reservableDays = new ArrayList<>();
    private List<Map> reservableRanges;
    private List<Map> excludedRanges;
    private List<Map> unavailableCells;

    /**
     * Resource settings from the details response, stored as strings. row_labels and column_labels
     * are comma-separated, and renderGrid sizes the grid from them.
     */
    private Map<String,String> detailsResource;
    /**
     * Each entry has range_start and range_end as "col:row" corners, plus drawing fields.
     * getExcludedRange also writes cellsWidth, cellsHeight, cellX and cellY into the matching
     * entry.
     */
    private List<Map> detailsExcludedRanges;
    /**
     * Each entry has the same corner form as the excluded ranges. show_to_member "0" marks the
     * range as hidden, and range_image names the base drawable.
     */
    private List<Map> detailsReservableRanges;
    /**
     * Cells already taken for the day, each with row_index and col_index. isReservedCell compares
     * them as "col:row".
     */
    private List<Map> detailsUnavailable;

    private Map resource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        dateButton = (Button) findViewById(R.id.resDateButton);
        getSupportActionBar().hide();
        Bundle extras = getIntent().getExtras();
        resourceCode = extras.getString("resource_code");
        pickerLabel = extras.getString("picker_label");
        pickerOptions = extras.getString("picker_options");
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDatePicker();
            }
        });
        loadData();
    }

    /**
     * Builds a new dialog on each tap, listing the display strings of reservableDays in their
     * stored order. The row positions in the dialog therefore index straight into reservableDays.
     */
    private void displayDatePicker() {
        final Dialog dateDialog = new Dialog(this);
        dateDialog.setTitle("Select Date");
        dateDialog.setContentView(R.layout.reservation_datepick_layout);
        ListView resDatesList = (ListView) dateDialog.findViewById(R.id.resDatesList);
        if (resDatesList == null) {
            Log.d(TAG, "Wait! The list was assigned null!");
        }
        // reservableDays is only filled once the days request returns. Until then the list is
        // empty and so is the dialog.
        String[] resDatesArray = new String[reservableDays.size()];
        for (int i=0; i<reservableDays.size(); i++) {
          resDatesArray[i] = (String) reservableDays.get(i).get("display");
        };
        final ArrayAdapter<String> resDatesAdapter = new ArrayAdapter<String>(this, R.layout.reservation_datepick_item, R.id.resDatePickTextView, resDatesArray);
        resDatesList.setAdapter(resDatesAdapter);

        float itemHeight = convertDpToPx(20,this);
        Log.d(TAG,Float.toString(itemHeight));
        int listHeight = Math.round(itemHeight * reservableDays.size());
        Log.d(TAG,Integer.toString(listHeight));
        // The list gets a fixed height of 600 pixels at full width, whatever the number of days.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600);
        resDatesList.setLayoutParams(params);


        dateDialog.show();
        // The window size is set after show(), so the dialog wraps its content rather than taking
        // the theme's default width.
        dateDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        resDatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                       Log.d(TAG, Integer.toString(position));
                                                       Log.d(TAG, resDatesArray[position]);
                                                       // The position maps back to the same index in
                                                       // reservableDays, because resDatesArray was filled
                                                       // in that order.
                                                       Map<String,String> selectedDateMap = reservableDays.get(position);
                                                       // Loads the grid for the chosen day and updates the
                                                       // button label and the date sent to the confirm screen.
                                                       displayDate = selectedDateMap.get("display");
                                                       loadDay(selectedDateMap.get("api"));
                                                       dateButton.setText(selectedDateMap.get("display"));
                                                       dateDialog.dismiss();
                                                   }
                                               });
    }

    private void chooseDate() {
    }


    /**
     * Requests the list of reservable days for this client and resource. When the response
     * arrives, it rebuilds reservableDays and opens the first day.
     */
    private void loadData() {
        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                Log.i("Result:", result);
                // The list is replaced before parsing starts. If a later entry fails to parse, the
                // list keeps only the days read before the failure, and loadDay is not called.
                reservableDays = new ArrayList<>();
                try {
                    // The response must be a JSON array of objects. Each object needs all five
                    // keys, or getString throws and parsing stops at that entry.
                    JSONArray dates = new JSONArray(result);
                    for (int i = 0; i < dates.length(); i++) {
                        JSONObject date = dates.getJSONObject(i);
                        Map<String,String> dateHash = new HashMap<>();
                        dateHash.put("epoch", date.getString("epoch"));
                        dateHash.put("gmt", date.getString("gmt"));
                        dateHash.put("local", date.getString("local"));
                        dateHash.put("display", date.getString("display"));
                        dateHash.put("api", date.getString("api"));
                        //if loading first day, save this date to be loaded next
                        if (i == 0) {
                            apiDate = dateHash.get("api");
                            displayDate = dateHash.get("display");
                        }
                        reservableDays.add(dateHash);
                    }
                    // If the array is empty, apiDate keeps its previous value (null on the first
                    // load), and that value is what loadDay receives.
                    loadDay(apiDate);
                    dateButton.setText(displayDate);
                } catch (Exception ex) {
                    // Any parse failure is only logged, so the button and grid keep their previous
                    // state.
                    Log.d(TAG, String.valueOf(ex));
                }
            }
        };
        // Example: client id 7 and resource code "A" give "clients/7/reservationresourcedays/A".
        String path = String.format("clients/%s/reservationresourcedays/%s", Common.getClientID(this), resourceCode);
        request.execute(path, "true", "get");
    }

    /**
     * Simply forwards to loadDay, so the same state changes apply.
     */
    private void refresh(String date) {
        loadDay(date);
    }

    /**
     * Fetches one day's details and parses them into the four details fields. It then posts
     * renderGrid to the UI thread, so each call ends in a full rebuild of the grid.
     */
    private void loadDay(String date) {
        // apiDate is stored before the request goes out, so it matches the day being loaded even
        // while the response is pending.
        apiDate = date;
        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                Log.i("Result:", result);
                try {
                    // Every listed key is read with getString, so a missing key throws. The catch
                    // below then skips renderGrid and the previous grid stays on screen.
                    JSONObject details = new JSONObject(result);
                    detailsResource = new HashMap<>();
                    JSONObject resource = details.getJSONObject("resource");
                    detailsResource.put("client_reservation_resource_id", resource.getString("client_reservation_resource_id"));
                    detailsResource.put("resource_name", resource.getString("resource_name"));
                    detailsResource.put("timezone", resource.getString("timezone"));
                    detailsResource.put("available_color", resource.getString("available_color"));
                    detailsResource.put("reserved_color", resource.getString("reserved_color"));
                    detailsResource.put("layout", resource.getString("layout"));
                    detailsResource.put("row_labels", resource.getString("row_labels"));
                    detailsResource.put("row_heights", resource.getString("row_heights"));
                    detailsResource.put("column_labels", resource.getString("column_labels"));
                    detailsResource.put("column_heights", resource.getString("column_heights"));

                    // Each list is replaced with a new one before it is filled. A failure part way
                    // through leaves the fields reset so far holding partial data until the next
                    // successful load.
                    detailsExcludedRanges = new ArrayList<>();
                    JSONArray excludedRanges = details.getJSONArray("excluded_ranges");
                    for (int i = 0; i < excludedRanges.length(); i++) {
                        JSONObject excludedRange = excludedRanges.getJSONObject(i);
                        Map<String,String> excludedHash = new HashMap<>();
                        excludedHash.put("range_start", excludedRange.getString("range_start"));
                        excludedHash.put("range_end", excludedRange.getString("range_end"));
                        excludedHash.put("exclusion_type", excludedRange.getString("exclusion_type"));
                        excludedHash.put("range_color", excludedRange.getString("range_color"));
                        excludedHash.put("range_image", excludedRange.getString("range_image"));
                        excludedHash.put("range_text", excludedRange.getString("range_text"));
                        excludedHash.put("range_border", excludedRange.getString("range_border"));
                        excludedHash.put("range_border_color", excludedRange.getString("range_border_color"));
                        detailsExcludedRanges.add(excludedHash);
                    }

                    detailsReservableRanges = new ArrayList<>();
                    JSONArray reservableRanges = details.getJSONArray("reservable_ranges");
                    for (int i = 0; i < reservableRanges.length(); i++) {
                        JSONObject reservableRange = reservableRanges.getJSONObject(i);
                        Map<String,String> reservableHash = new HashMap<>();
                        reservableHash.put("range_start", reservableRange.getString("range_start"));
                        reservableHash.put("range_end", reservableRange.getString("range_end"));
                        reservableHash.put("range_color", reservableRange.getString("range_color"));
                        reservableHash.put("range_image", reservableRange.getString("range_image"));
                        reservableHash.put("range_text", reservableRange.getString("range_text"));
                        reservableHash.put("show_identifier", reservableRange.getString("show_identifier"));
                        reservableHash.put("show_to_member", reservableRange.getString("show_to_member"));
                        detailsReservableRanges.add(reservableHash);
                    }

                    // Only the indices and identifier are kept. isReservedCell builds its
                    // "col:row" key from col_index and row_index.
                    detailsUnavailable = new ArrayList<>();
                    JSONArray unavailable = details.getJSONArray("unavailable");
                    for (int i = 0; i < unavailable.length(); i++) {
                        JSONObject unavail = unavailable.getJSONObject(i);
                        Map<String,String> unavailHash = new HashMap<>();
                        unavailHash.put("row_index", unavail.getString("row_index"));
                        unavailHash.put("col_index", unavail.getString("col_index"));
                        unavailHash.put("cell_identifier", unavail.getString("cell_identifier"));
                        detailsUnavailable.add(unavailHash);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            //This code will always run on the UI thread, therefore is safe to modify UI elements.
                            renderGrid();
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex));
                }
            }
        };
        // Example: client 7, resource "A" and date "2020-01-05" give
        // "clients/7/reservationresourcedetails/A/2020-01-05".
        String path = String.format("clients/%s/reservationresourcedetails/%s/%s", Common.getClientID(this), resourceCode, date);
        request.execute(path, "true", "get");
    }

    /**
     * Clears the container and adds one vertical LinearLayout per column label, holding one
     * FrameLayout cell per row label. Each cell is decorated in turn by three blocks: visible
     * reservable, hidden reservable, and excluded.
     */
    private void renderGrid() {
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // Removing the old views first keeps a reload from stacking a second grid beside the
        // first.
        container.removeAllViews();
        // The grid size comes only from the label counts. For example, "A,B,C" as row_labels gives
        // three rows.
        String[] rowLabels = detailsResource.get("row_labels").split(",");
        String[] colLabels = detailsResource.get("column_labels").split(",");
        int columns = colLabels.length;
        int rows = rowLabels.length;
        DisplayMetrics dm = ReservationActivity.this.getResources().getSystem().getDisplayMetrics();
        int height = ReservationActivity.this.getResources().getSystem().getDisplayMetrics().heightPixels;
        // Two extra row heights are subtracted from the screen height. Example: 1920 px tall with
        // 10 rows gives 1920 / 12 = 160 px per cell and a cell width of 120 px.
        int cellHeight = height / (rows + 2);
        int cellWidth = (int) (cellHeight * 0.75);
        for(int x = 0; x < columns; x++) {
            String colLabel = colLabels[x];
            LinearLayout column = new LinearLayout(ReservationActivity.this);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setLayoutParams(layout);
            for(int y = 0; y < rows; y++) {
                String rowLabel = rowLabels[y];
                // The ref is column first, then row. For example, column 3 in row 1 gives "3:1",
                // the same form as range corners and taken-cell keys.
                String ref = String.format("%s:%s",x,y);
                final int colIndex = x;
                final int rowIndex = y;
                // Both lookups return the first range in list order that covers the ref.
                // getExcludedRange also stores the cell's offset inside that range, which the text
                // and border code below depend on.
                Map<String,String> reservationRange = getReservableRange(ref);
                Map<String,String> excludedRange = getExcludedRange(ref);
                FrameLayout cellContainer = new FrameLayout(ReservationActivity.this);
                cellContainer.setTag(ref);
                FrameLayout.LayoutParams cellContainerLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
                cellContainer.setLayoutParams(cellContainerLayout);

                // The drawable names are range_image with a suffix. If range_image is "x", the
                // names are "x_available" and "x_unavailable". getIdentifier returns 0 when no
                // range covers the cell or no such drawable exists.
                int availImageId = reservationRange != null ? getResources().getIdentifier(reservationRange.get("range_image")+"_available", "drawable", getPackageName()) : 0;
                int unavailImageId = reservationRange != null ? getResources().getIdentifier(reservationRange.get("range_image")+"_unavailable", "drawable", getPackageName()) : 0;

                // Cells that are reservable, not excluded and not hidden get a tappable icon.
                // Being inside an excluded range takes priority over being reservable.
                if (reservationRange != null && ! isInExcludedRange(ref) && ! isInHiddenRange(ref)) {
                    // The cast applies to density before the multiplication. Density 2.625 becomes
                    // 2, giving an 8 px margin.
                    int margin = (int) dm.density * 4;
                    if (isReservedCell(ref)) {
                        //Reserved cell
                        ImageView imageView = new ImageView(ReservationActivity.this);
                        imageView.setImageResource(unavailImageId);
                        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageViewParams.setMargins(margin, margin, margin, margin);
                        imageView.setLayoutParams(imageViewParams);
                        cellContainer.addView(imageView);

                        // Returning true consumes every touch event on the cell. Only ACTION_UP
                        // triggers the message, so a single tap shows one toast.
                        cellContainer.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                   Toast toast = Toast.makeText(v.getContext(),"Sorry, that spot is unavailable.",Toast.LENGTH_LONG);
                                    toast.show();
                                }
                               return true;
                            }
                        });
                    } else {
                        ImageView imageView = new ImageView(ReservationActivity.this);
                        imageView.setImageResource(availImageId);
                        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageViewParams.setMargins(margin, margin, margin, margin);
                        imageView.setLayoutParams(imageViewParams);
                        cellContainer.addView(imageView);

                        // On finger up, the cell's coordinates and the current day are sent to the
                        // confirm screen. colIndex and rowIndex are final copies so the listener
                        // keeps this cell's values.
                        cellContainer.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    Intent intent = new Intent(v.getContext(), ReservationConfirmActivity.class);
                                    intent.putExtra("resource_code", resourceCode);
                                    intent.putExtra("display_date", displayDate);
                                    intent.putExtra("api_date", apiDate);
                                    intent.putExtra("col_index", colIndex);
                                    intent.putExtra("row_index", rowIndex);
                                    // cell_reference uses the labels rather than the indices. Row
                                    // label "B" and column label "3" give "B-3".
                                    intent.putExtra("cell_reference", String.format("%s-%s", rowLabel,colLabel));
                                    intent.putExtra("picker_label", pickerLabel);
                                    intent.putExtra("picker_options", pickerOptions);

                                    // Request code 1 is the value onActivityResult checks before
                                    // reloading the day.
                                    startActivityForResult(intent, 1);
                                }
                                return true;
                            }
                        });
                    }

                    // An empty range_color leaves the cell without a background. Any other value
                    // is parsed as hex after a "#" is added.
                    if (! reservationRange.get("range_color").equalsIgnoreCase("")) {
                        cellContainer.setBackgroundColor(Color.parseColor("#" + reservationRange.get("range_color")));
                    }
                }



                // Hidden cells show the plain range_image drawable stretched with FIT_XY. No touch
                // listener is attached, so they do not respond to taps.
                if (reservationRange != null && ! isInExcludedRange(ref) && isInHiddenRange(ref)) {
                    //Hidden cell
                    ImageView imageView = new ImageView(ReservationActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageResource(getResources().getIdentifier(reservationRange.get("range_image"), "drawable", getPackageName()));
                    FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageViewParams.setMargins(0, 0, 0, 0);
                    imageView.setLayoutParams(imageViewParams);
                    cellContainer.addView(imageView);


                    if (! reservationRange.get("range_color").equalsIgnoreCase("")) {
                        cellContainer.setBackgroundColor(Color.parseColor("#" + reservationRange.get("range_color")));
                    }
                }


                // Excluded ranges are drawn regardless of the reservable result. Background, icon,
                // text and borders are each added only when their own field is set.
                if (excludedRange != null) {
                    // Both the empty string and the literal text "null" mean no background color.
                    if (! excludedRange.get("range_color").equalsIgnoreCase("null") && ! excludedRange.get("range_color").equalsIgnoreCase("")) {
                        cellContainer.setBackgroundColor(Color.parseColor("#" + excludedRange.get("range_color")));
                    }

                    // "empty" adds no icon. path_horiz and path_vert fill the cell edge to edge,
                    // while palm and tree get a 4 dp-based margin.
                    if (! excludedRange.get("exclusion_type").equalsIgnoreCase("empty")) {
                        // The exclusion type is also the drawable name, so a new type needs a
                        // drawable with exactly that name.
                        if (excludedRange.get("exclusion_type").equals("path_horiz") || excludedRange.get("exclusion_type").equals("path_vert")) {
                            ImageView imageView = new ImageView(ReservationActivity.this);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageResource(getResources().getIdentifier(excludedRange.get("exclusion_type"), "drawable", getPackageName()));
                            FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            imageViewParams.setMargins(0, 0, 0, 0);
                            imageView.setLayoutParams(imageViewParams);
                            cellContainer.addView(imageView);
                        } else if (excludedRange.get("exclusion_type").equals("palm") || excludedRange.get("exclusion_type").equals("tree")) {
                            int margin = (int) dm.density * 4;
                            ImageView imageView = new ImageView(ReservationActivity.this);
                            imageView.setImageResource(getResources().getIdentifier(excludedRange.get("exclusion_type"), "drawable", getPackageName()));
                            FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            imageViewParams.setMargins(margin, margin, margin, margin);
                            imageView.setLayoutParams(imageViewParams);
                            cellContainer.addView(imageView);
                        } else {
                            //Other exclusion types - icon with a wider margin
                            int margin = (int) dm.density * 6;
                            ImageView imageView = new ImageView(ReservationActivity.this);
                            imageView.setImageResource(getResources().getIdentifier(excludedRange.get("exclusion_type"), "drawable", getPackageName()));
                            FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            imageViewParams.setMargins(margin, margin, margin, margin);
                            imageView.setLayoutParams(imageViewParams);
                            cellContainer.addView(imageView);
                        }
                    }

                    if (! excludedRange.get("range_text").equalsIgnoreCase("")) {
                        //Excluded cell - text
                        if (excludedRange.get("cellsWidth").equalsIgnoreCase("1") && excludedRange.get("cellsHeight").equalsIgnoreCase("1")) {
                            // A 1 by 1 range needs no offsets, so the label simply fills its own
                            // cell.
                            TextView cellLabel = new TextView(ReservationActivity.this);
                            cellLabel.setGravity(Gravity.CENTER);
                            FrameLayout.LayoutParams cellLabelLayout = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            cellLabel.setLayoutParams(cellLabelLayout);
                            cellLabel.setText(excludedRange.get("range_text"));
                            cellContainer.addView(cellLabel);
                        } else {
                            // Each cell of a larger range places a label the size of the whole
                            // range, shifted back to the range's top-left corner. Example: a 3 by
                            // 2 range and the cell at cellX 1, cellY 1 give margins of -cellWidth
                            // and -cellHeight.
                            int textWidth = Integer.valueOf(excludedRange.get("cellsWidth"))*cellWidth;
                            int textHeight = Integer.valueOf(excludedRange.get("cellsHeight"))*cellHeight;
                            int textMarginLeft = -Integer.valueOf(excludedRange.get("cellX"))*cellWidth;
                            int textMarginTop = -Integer.valueOf(excludedRange.get("cellY"))*cellHeight;
                            TextView cellLabel = new TextView(ReservationActivity.this);
                            cellLabel.setGravity(Gravity.CENTER);
                            FrameLayout.LayoutParams cellLabelLayout = new FrameLayout.LayoutParams(textWidth, textHeight);
                            cellLabelLayout.setMargins(textMarginLeft, textMarginTop, 0, 0);
                            cellLabel.setLayoutParams(cellLabelLayout);
                            cellLabel.setText(excludedRange.get("range_text"));
                            cellContainer.addView(cellLabel);
                        }
                    }


                    // range_border is checked with contains() for each side, so a value such as
                    // "top,left" draws two edges.
                    if (! excludedRange.get("range_border").equalsIgnoreCase("")) {
                        int borderWidth;
                        int borderHeight;
                        int borderMarginLeft;
                        int borderMarginTop;
                        View border = new View(ReservationActivity.this);
                        FrameLayout.LayoutParams borderLayoutParams;
                        // Border views share these layout params, using the same whole-range
                        // sizing and offsets as the label above.
                        if (excludedRange.get("cellsWidth").equalsIgnoreCase("1") && excludedRange.get("cellsHeight").equalsIgnoreCase("1")) {
                            borderLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            border.setLayoutParams(borderLayoutParams);
                        } else {
                            borderWidth = Integer.valueOf(excludedRange.get("cellsWidth")) * cellWidth;
                            borderHeight = Integer.valueOf(excludedRange.get("cellsHeight")) * cellHeight;
                            borderMarginLeft = -Integer.valueOf(excludedRange.get("cellX")) * cellWidth;
                            borderMarginTop = -Integer.valueOf(excludedRange.get("cellY")) * cellHeight;
                            borderLayoutParams = new FrameLayout.LayoutParams(borderWidth, borderHeight);
                            borderLayoutParams.setMargins(borderMarginLeft, borderMarginTop, 0, 0);
                            border.setLayoutParams(borderLayoutParams);
                        }


                        int borderColor;
                        // An empty or "null" range_border_color falls back to the hex value
                        // 999999.
                        if (excludedRange.get("range_border_color").equalsIgnoreCase("") || excludedRange.get("range_border_color") == null || excludedRange.get("range_border_color").equalsIgnoreCase("null")) {
                            borderColor = Color.parseColor("#" + "999999");
                        } else {
                            borderColor = Color.parseColor("#" + excludedRange.get("range_border_color"));
                        }

                        // Each side is a separate full-size view whose background is the matching
                        // edge drawable. The four checks are independent of one another.
                        if (excludedRange.get("range_border").contains("top")) {
                            View topBorderView = new View(ReservationActivity.this);
                            DrawableCompat.setTint(this.getDrawable(R.drawable.border_top), borderColor);
                            topBorderView.setLayoutParams(borderLayoutParams);
                            topBorderView.setBackgroundResource(R.drawable.border_top);
                            cellContainer.addView(topBorderView);
                        }

                        if (excludedRange.get("range_border").contains("right")) {
                            View rightBorderView = new View(ReservationActivity.this);
                            DrawableCompat.setTint(this.getDrawable(R.drawable.border_right), borderColor);
                            rightBorderView.setLayoutParams(borderLayoutParams);
                            rightBorderView.setBackgroundResource(R.drawable.border_right);
                            cellContainer.addView(rightBorderView);
                        }

                        if (excludedRange.get("range_border").contains("bottom")) {
                            View bottomBorderView = new View(ReservationActivity.this);
                            DrawableCompat.setTint(this.getDrawable(R.drawable.border_bottom), borderColor);
                            bottomBorderView.setLayoutParams(borderLayoutParams);
                            bottomBorderView.setBackgroundResource(R.drawable.border_bottom);
                            cellContainer.addView(bottomBorderView);
                        }

                        if (excludedRange.get("range_border").contains("left")) {
                            View leftBorderView = new View(ReservationActivity.this);
                            DrawableCompat.setTint(this.getDrawable(R.drawable.border_left), borderColor);
                            leftBorderView.setLayoutParams(borderLayoutParams);
                            leftBorderView.setBackgroundResource(R.drawable.border_left);
                            cellContainer.addView(leftBorderView);
                        }
                    }
                }
                // Cells are added top to bottom in row order, and columns left to right in column
                // order, so the view positions match the refs.
                column.addView(cellContainer);
            }
            container.addView(column);
        }
    }

    /**
     * Any other request code or result code leaves the grid as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // reload the day when the confirm screen started with request code 1 reports a change
        if(requestCode==1 && resultCode==1) {
            loadDay(apiDate);
        }
    }

    /**
     * Returns the first excluded range in list order that covers ref, or null if none does. It
     * writes the range size and the cell's offset into that same map, so the values describe the
     * most recent ref looked up.
     */
    private Map<String,String> getExcludedRange(String ref) {
        Map<String,String> result = null;
        for (Map<String,String> rangeMap : detailsExcludedRanges) {
            if (isInRange(ref, rangeMap.get("range_start"), rangeMap.get("range_end"))) {
                String[] test = ref.split(":");
                String[] start = rangeMap.get("range_start").split(":");
                String[] end = rangeMap.get("range_end").split(":");
                // Corners are inclusive. Start "2:1" and end "4:3" give cellsWidth 3 and
                // cellsHeight 3.
                rangeMap.put("cellsWidth", String.valueOf(Integer.valueOf(end[0]) - Integer.valueOf(start[0]) + 1));
                rangeMap.put("cellsHeight", String.valueOf(Integer.valueOf(end[1]) - Integer.valueOf(start[1]) + 1));
                // With that range, ref "3:2" gives cellX 1 and cellY 1, counted from the start
                // corner.
                rangeMap.put("cellX", String.valueOf(Integer.valueOf(test[0]) - Integer.valueOf(start[0])));
                rangeMap.put("cellY", String.valueOf(Integer.valueOf(test[1]) - Integer.valueOf(start[1])));
                result = rangeMap;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first reservable range in list order that covers ref, or null. Overlapping
     * ranges after the first are ignored here.
     */
    private Map<String,String> getReservableRange(String ref) {
        Map<String,String> result = null;
        for (Map<String,String> rangeMap : detailsReservableRanges) {
            if (isInRange(ref, rangeMap.get("range_start"), rangeMap.get("range_end"))) {
                result = rangeMap;
                break;
            }
        }
        return result;
    }

    /**
     * Parses all three "col:row" strings as integers. A part that is not a number throws
     * NumberFormatException.
     */
    private boolean isInRange(String ref, String startRef, String endRef) {
        String[] test = ref.split(":");
        String[] start = startRef.split(":");
        String[] end = endRef.split(":");
        int testCol = Integer.valueOf(test[0]);
        int testRow = Integer.valueOf(test[1]);
        int startCol = Integer.valueOf(start[0]);
        int startRow = Integer.valueOf(start[1]);
        int endCol = Integer.valueOf(end[0]);
        int endRow = Integer.valueOf(end[1]);

        // Inclusive rectangle test on both axes. With start "2:1" and end "4:3", "4:3" is inside
        // and "5:3" is not.
        return (testCol >= startCol) && (testCol <= endCol) && (testRow >= startRow) && (testRow <= endRow);
    }

    /**
     * Unlike getReservableRange, this checks every covering reservable range. The cell counts as
     * hidden if any of them has show_to_member "0".
     */
    private boolean isInHiddenRange(String ref) {
        boolean result = false;
        for (Map<String,String> rangeMap : detailsReservableRanges) {
            if (isInRange(ref, rangeMap.get("range_start"), rangeMap.get("range_end"))) {
                if (rangeMap.get("show_to_member").equals("0")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any excluded range covers ref.
     */
    private boolean isInExcludedRange(String ref) {
        boolean result = false;
        for (Map<String,String> rangeMap : detailsExcludedRanges) {
            if (isInRange(ref, rangeMap.get("range_start"), rangeMap.get("range_end"))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Compares ref to each taken cell case-insensitively. The lists are parsed from the details
     * response, so an empty list means every reservable cell shows as free.
     */
    private boolean isReservedCell(String ref) {
        boolean result = false;
        for (Map<String,String> rangeMap : detailsUnavailable) {
            String test = rangeMap.get("col_index") + ":" + rangeMap.get("row_index");
            if (ref.equalsIgnoreCase(test)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Walks up from v, turning off child clipping on v and then on each ancestor that is a
     * ViewGroup. It stops at a view with no parent, so that top view itself is left unchanged.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null)
            return;
        if (v instanceof ViewGroup)
            ((ViewGroup) v).setClipChildren(false);
        if (v.getParent() instanceof View)
            disableClipOnParents((View) v.getParent());
    }

    /**
     * Divides by densityDpi over 160. At 480 dpi, 60 px becomes 20 dp.
     */
    public static float convertPxToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Multiplies by densityDpi over 160. At 480 dpi, 20 dp becomes 60 px.
     */
    public static float convertDpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
}
