/*
 * Shows one statistics summary. onCreate reads the stat_details JSON string passed by the list
 * screen, and loadStats turns its stat_type and stat_detail into a GET query and fills the text
 * views from fields of the response. The pace row and label are hidden when the IsPOPEnabled
 * setting is false, though the pace text is still filled in. A response that fails to parse, or
 * lacks a field, shows an error toast.
 */
package com.tordeno.android.golfer;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ProgressDialogActivity;

import org.json.JSONObject;

public class GolferStatisticsDisplayActivity extends ProgressDialogActivity {
	/**
	 * JSON with stat_type and stat_detail, as built by GolferStatisticsActivity.onItemClick.
	 */
	private String statDetailsJSON;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_golfer_statistics_display );

		// Any exception while hiding the action bar is ignored.
		try { getSupportActionBar().hide(); } catch ( Exception e ) {}
		
		// The activity must be started with a "stat_details" extra.
		statDetailsJSON = getIntent().getExtras().getString( "stat_details" );

		loadStats();
	}
	
	private void loadStats() {
		final TextView statTitle = (TextView) findViewById( R.id.golfer_statistics_display_title );
		final TextView statSubtitle = (TextView) findViewById( R.id.golfer_statistics_display_subtitle );
		final TextView statScore = (TextView) findViewById( R.id.golfer_statistics_display_score );
		final TextView statAccuracyHit = (TextView) findViewById( R.id.golfer_statistics_display_driving_accuracy_hit );
		final TextView statAccuracyLeft = (TextView) findViewById( R.id.golfer_statistics_display_driving_accuracy_left );
		final TextView statAccuracyRight = (TextView) findViewById( R.id.golfer_statistics_display_driving_accuracy_right );
		final TextView statGIR = (TextView) findViewById( R.id.golfer_statistics_display_gir );
		final TextView statPuttsRound = (TextView) findViewById( R.id.golfer_statistics_display_putts_per_round );
		final TextView statPuttsHole = (TextView) findViewById( R.id.golfer_statistics_display_putts_per_hole );
		final TextView statPace = (TextView) findViewById( R.id.golfer_statistics_display_pace );
		RelativeLayout statPaceLayout = (RelativeLayout) findViewById( R.id.golfer_statistics_display_pace_layout );
		TextView statPaceLabel = (TextView) findViewById( R.id.golfer_statistics_display_pace_label );
		// The setting defaults to true, so the pace row shows unless it was set to false.
		if ( ! Common.getSettings( this ).getBoolean( "IsPOPEnabled", true ) ) {
			statPaceLayout.setVisibility( View.GONE );
			statPaceLabel.setVisibility( View.GONE );
		}
		try {
			JSONObject statDetails = new JSONObject( statDetailsJSON );

			WebRequest request = new WebRequest( this, getString( R.string.api_base_url ) ) {
				@Override
				public void onPostExecute( String result ) {
					Log.i( "Result:", result );
					try {
						// Every getString below throws if its key is missing, so one absent field
						// stops the remaining views from being set.
						JSONObject stats = new JSONObject(result);

						statTitle.setText( stats.getString( "stat_title" ) );
						statSubtitle.setText( stats.getString( "stat_subtitle" ) );
						statScore.setText( stats.getString( "score" ) );
						statAccuracyHit.setText( stats.getString( "driving_accuracy" ) );
						statAccuracyLeft.setText( stats.getString( "driving_accuracy_left" ) );
						statAccuracyRight.setText( stats.getString( "driving_accuracy_right" ) );
						statGIR.setText( stats.getString( "greens_in_regulation" ) );
						statPuttsRound.setText( stats.getString( "putts_per_round" ) );
						statPuttsHole.setText( stats.getString( "putts_per_hole" ) );
						
						// Pace is in seconds; zero or less counts as ahead and more than zero as
						// behind, e.g. -75 gives "1:15 ahead", 130 gives "2:10 behind" and 0 gives
						// "0:00 ahead".
						int totalSeconds = stats.getInt( "pace" );
						int minutes;
						int seconds;
						String aheadOrBehind;
						if ( totalSeconds <= 0 ) {
							totalSeconds = Math.abs( totalSeconds );
							minutes = totalSeconds / 60;
							seconds = totalSeconds % 60;
							aheadOrBehind = "ahead";
						} else {
							minutes = totalSeconds / 60;
							seconds = totalSeconds % 60;
							aheadOrBehind = "behind";
						}
						// %02d pads seconds to two digits, e.g. 5 becomes "05".
						statPace.setText(String.format("%s:%02d %s", minutes, seconds, aheadOrBehind));

					} catch ( Exception e ) {
						Log.e( "GlfrSttsDsplyActvty", e.getMessage() );
						Toast.makeText( GolferStatisticsDisplayActivity.this, "Sorry, there was an error in your request.", Toast.LENGTH_LONG ).show();
					}					
				}          
			};
			
			// For golfer 7 and the last-10 row this builds "golfers/7/stats?type=count&q=10";
			// numeric stat_detail values are read as their text.
			String path = String.format( "golfers/%s/stats?type=%s&q=%s", Common.getGolferID( this ), 
					statDetails.getString( "stat_type" ), statDetails.getString( "stat_detail" ) );
			request.execute( path, "true", "get" ); 
		} catch ( Exception e ) {}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflates the golfer_statistics_display menu and returns true so it is shown.
		getMenuInflater().inflate( R.menu.golfer_statistics_display, menu );
		return true;
	}
}
