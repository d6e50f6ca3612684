/*
 * Lists statistics choices and lets the user open one or hide a round. There are four fixed
 * summary rows, then one row per round fetched from the server. Tapping a row opens its stats in
 * GolferStatisticsDisplayActivity. Swiping a round row away, with a timed undo, hides that round
 * on the server. onCreate calls loadStatistics, which sends a GET for the golfer's rounds; its
 * callback fills two parallel lists: statItems holds the raw round JSON and statItemsFormatted
 * holds the row maps shown by StatAdapter, which is wrapped in a TimedUndoAdapter. onItemClick
 * relies on the four fixed rows coming first, so list position minus 4 indexes statItems.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GolferStatisticsActivity extends Activity implements AdapterView.OnItemClickListener {
	final String TAG = "StatisticsActivity";
	/**
	 * Raw round objects in the same order as the round rows, so statItems index i belongs to list
	 * position i + 4.
	 */
	private List<JSONObject> statItems;
    /**
     * Row maps backing StatAdapter; "text" and "detail_text" are displayed, and round rows also
     * carry "round_id", which the dismiss callback uses to find the matching entries.
     */
    private List<Map<String, String>> statItemsFormatted;
    /**
     * Lets the anonymous callbacks below pass the activity as a Context.
     */
    final GolferStatisticsActivity thisActivity = this;
	/**
	 * Stays true until the list has been built once; the error path uses it to choose between
	 * closing with a toast and going back to the main menu.
	 */
	boolean initialLoad = true;

	StatAdapter statAdapter;
    /**
     * Wraps statAdapter and is the adapter set on the list view, so change notifications after a
     * removal go through it.
     */
    TimedUndoAdapter undoAdapter;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_golfer_statistics );

		// getActionBar can return null when the theme has no action bar; the exception is ignored
		// so the screen still loads.
		try { getActionBar().hide(); } catch ( Exception e ) {}
		loadStatistics(); //loadStatistics will load to the listview a custom adapter (derived form simple list adapter)
                          //It also handles swipe

	}
	
	private void loadStatistics() {
        final DynamicListView statListView = (DynamicListView) findViewById( R.id.golfer_statistics_listview );
        statListView.setOnItemClickListener( this );

        // The response body arrives here and is expected to be a JSON array of round objects.
        WebRequest request = new WebRequest( this, getString( R.string.api_base_url ) ) {
            @Override
            public void onPostExecute( String result ) {

                Log.i( "Result:", result );

                try {



                    // Both lists are created fresh on each response, before parsing, so a
                    // first-load parse failure leaves statItems empty.
                    statItemsFormatted = new ArrayList<>();
                    statItems = new ArrayList<>();

                    Map<String, String> statItemHash;

                    // The order of these four fixed rows must match the position checks in
                    // onItemClick (0 lifetime, 1 this year, 2 last 10, 3 last 5) and the position
                    // >= 4 guard in onDismiss.
                    statItemHash = new HashMap<>();
                    statItemHash.put( "text", "Lifetime" );
                    statItemHash.put( "detail_text", "Stats from all rounds played through this app" );
                    statItemsFormatted.add( statItemHash );

                    statItemHash = new HashMap<>();
                    statItemHash.put( "text", "This year" );
                    statItemHash.put( "detail_text", "Stats from all rounds played this year" );
                    statItemsFormatted.add( statItemHash );

                    statItemHash = new HashMap<>();
                    statItemHash.put( "text", "Last 10 Rounds" );
                    statItemHash.put( "detail_text", "Stats from your last 10 rounds" );
                    statItemsFormatted.add( statItemHash );

                    statItemHash = new HashMap<>();
                    statItemHash.put( "text", "Last 5 Rounds" );
                    statItemHash.put( "detail_text", "Stats from your last 5 rounds" );
                    statItemsFormatted.add( statItemHash );

                    // Throws if the body is not a JSON array, which sends control to the catch
                    // block below.
                    JSONArray rounds = new JSONArray( result );

                    for ( int i = 0; i < rounds.length(); i++ ) {

                        // Each round needs round_id, started_at_relative and course_name; a
                        // missing key throws and aborts the rest of the list.
                        JSONObject round = rounds.getJSONObject( i );

                        statItemHash = new HashMap<>();
                        statItemHash.put("round_id", round.getString( "round_id" ));
                        statItemHash.put( "detail_text", String.format( "Round from %s", round.getString( "started_at_relative" ) ) );
                        statItemHash.put( "text", round.getString( "course_name" ) );

                        statItemsFormatted.add( statItemHash );

                        // Added in the same order as the formatted rows to keep the
                        // position-minus-4 mapping used by onItemClick.
                        statItems.add( round );
                    }

                    // simple_list_item_2 shows "text" in text1 and "detail_text" in text2 for
                    // every row.
                    StatAdapter baseAdapter = new StatAdapter( thisActivity, statItemsFormatted, android.R.layout.simple_list_item_2,
                            new String[] { "text", "detail_text" },
                            new int[] { android.R.id.text1, android.R.id.text2 } );
                    statAdapter = baseAdapter;
                    // The callback runs once swiped rows are finally dismissed, not when the user
                    // taps undo.
                    undoAdapter = new TimedUndoAdapter(baseAdapter, thisActivity, new OnDismissCallback() {
                        @Override
                        public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                            // Positions arrive highest first, so handling one does not shift the
                            // positions of those still to come.
                            for (int position : reverseSortedPositions) {
                                Log.d(TAG, "onDismiss position: " + position);
                                if (position >= 4) { //you can't delete lifetime stats, this years stats, or last x rounds, but you can definitely delete other rounds
                                    ListAdapter listAdapter = ((ListView) listView).getAdapter();
                                    // The row map is read before anything is removed so its
                                    // round_id is still available for the server request.
                                    Map<String, String> roundItem = (Map<String, String>) listAdapter.getItem(position);
                                    Log.d(TAG, roundItem.toString());

                                    //remove from interface and lists
                                    try {
                                        // Matches by round_id rather than by position, because the
                                        // two lists are offset by the four fixed rows.
                                        for (int i = 0; i < statItems.size(); i++) {
                                            if (TextUtils.equals(statItems.get(i).getString("round_id"), roundItem.get("round_id"))) {
                                                statItems.remove(i);
                                            }
                                        }
                                        for (int i = 0; i < statItemsFormatted.size(); i++) {
                                            if (TextUtils.equals(statItemsFormatted.get(i).get("round_id"), roundItem.get("round_id"))) {
                                                statItemsFormatted.remove(i);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                    undoAdapter.notifyDataSetChanged(); //key to making it disappear

                                    //Now hide the round on the server
                                    Log.d(TAG, "position greater than 4");
                                    //build request body
                                    JSONObject statDetails = new JSONObject();
                                    try {
                                        statDetails.put("golfer_id", Common.getGolferID(thisActivity));
                                        statDetails.put("round_id", roundItem.get("round_id"));
                                        statDetails.put("is_visible", 0);
                                        Log.d(TAG, "trying webrequest");
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    }

                                    String webRequestURL = null;
                                    try {
                                        // Path is relative to the API base URL, e.g. golfer 7 and
                                        // round 42 give "golfers/7/rounds/42".
                                        webRequestURL = String.format("golfers/%s/rounds/%s", Common.getGolferID(thisActivity), roundItem.get("round_id"));
                                        Log.d(TAG, "request execution started.");
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    }

                                    Log.d(TAG, "undobar callback if statement successful. statItems.size() == " + statItems.size());
                                    // The PUT response is only logged; if no rounds remain in
                                    // statItems, the user is sent back to the main menu.
                                    WebRequest request = new WebRequest(thisActivity, getString(R.string.api_base_url)) {
                                        @Override
                                        public void onPostExecute(String result) {
                                            Log.i(TAG, "Undo Callback Result:" + result);

                                            if (statItems.size() == 0) {
                                                Intent intent = new Intent(thisActivity, GolferMainActivity.class);
                                                Log.d(TAG, "No rounds left.  Returning to main menu. statItems.size() == " + statItems.size());
                                                startActivity(intent);
                                            }

                                        }
                                    };

                                    // WebRequest's positional arguments here are the path, a
                                    // "true" flag, the HTTP method and, for the PUT, the JSON
                                    // body.
                                    request.execute(webRequestURL, "true", "put", statDetails.toString());


                                }
                                Log.d(TAG, "statItems.size() == " + statItems.size());
                            }
                        }
                    });

                    //end simpleSwipe Stuff
                    undoAdapter.setAbsListView( statListView );
                    statListView.setAdapter( undoAdapter );
                    statListView.enableSimpleSwipeUndo();

                    initialLoad = false;


                } catch ( Exception e ) {
                    Log.e( TAG, e.getMessage() );
                    e.printStackTrace();

                    // On a first load that fails to parse, statItems is the fresh empty list, so a
                    // toast is shown and the screen closes; in other cases the user is sent to the
                    // main menu instead.
                    if ( initialLoad && statItems.size() == 0 ) {
                        Toast.makeText(thisActivity, "No Golfing History Found.  " +
                         "Statistics will appear here after you complete a round.", Toast.LENGTH_LONG).show();

                        // finish is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                    else {
                        //go back to game menu
                        Intent intent = new Intent(thisActivity, GolferMainActivity.class);
                        startActivity(intent);
                    }

                }

            }

        };

        // For golfer id 7 this is "golfers/7/rounds"; the request runs asynchronously and the list
        // stays empty until the callback fills it.
        String path = String.format( "golfers/%s/rounds",Common.getGolferID( this ) );
        request.execute( path, "true", "get" );
	}

    //custom adapter class derived from SimpleAdapter, for swipe to delete
    private class StatAdapter
            extends SimpleAdapter
            implements UndoAdapter {
        /**
         * Used only to inflate undo rows.
         */
        private final Context mContext;

        StatAdapter (final Context context,
                           final List<? extends Map<String, ?>> data,
                           final int resource,
                           final String[] from,
                           final int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
        }

        @Override
        @NonNull
        public View getUndoView (final int position, final View convertView, @NonNull final ViewGroup parent) {
            // Reuses a recycled view when one is passed and inflates undo_row otherwise.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.undo_row, parent, false);
            }
            return view;
        }

        @Override
        @NonNull
        public View getUndoClickView (@NonNull final View view) {
            // The undo button inside undo_row; TimedUndoAdapter treats taps on it as undo.
            return view.findViewById(R.id.undo_row_undobutton);
        }
    }

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Returning false shows no options menu.
		return false;
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position,
			long id ) {
		try {
			JSONObject statDetails = new JSONObject();
			// Round rows send stat_type "round" with the round's integer id; e.g. position 5 reads
			// statItems.get(1), the second round.
			if ( position >= 4 ) {
                // getInt throws for a non-numeric round_id; the catch below logs it and nothing
                // opens.
                JSONObject round = statItems.get( position - 4 );
				statDetails.put( "stat_type", "round" );
				statDetails.put( "stat_detail", round.getInt( "round_id" ) );
			} else {
				// The fixed rows map to server queries: 0 asks for a count of 1000 rounds, 1 for
				// the current-year timeframe, and 2 and 3 for counts of 10 and 5.
				if (position == 0)
				{
					statDetails.put( "stat_type", "count" );
					statDetails.put( "stat_detail", 1000 );
				}
				if (position == 1)
				{
					statDetails.put( "stat_type", "timeframe" );
					statDetails.put( "stat_detail", "currentyear" );
				}
				if (position == 2)
				{
					statDetails.put( "stat_type", "count" );
					statDetails.put( "stat_detail", 10 );
				}
				if (position == 3)
				{
					statDetails.put( "stat_type", "count" );
					statDetails.put( "stat_detail", 5 );
				}
			}
			// The display activity parses stat_details back into JSON to build its query.
			Intent intent = new Intent( this, GolferStatisticsDisplayActivity.class );
			intent.putExtra( "stat_details",
					statDetails.toString() );
			startActivity( intent );
		} catch ( Exception e ) {
			Log.e( TAG, e.getMessage() );
		}
	}
}
