/*
 * Drives the screen for a golf round in progress: it loads the round's holes from the web API into
 * a scorecard the golfer edits, and, when pacing is enabled, follows GPS fixes to detect arriving
 * at and leaving tees and greens. Those events post food-and-beverage reminders, mark the round
 * started, prompt the end of the round on the last green and send positions whose replies carry
 * pace and weather for an ongoing notification. One scheduled executor runs the periodic work:
 * hole uploads each minute, weather every 30 minutes, GPS re-arming each minute and an automatic
 * end after 60 idle minutes. endRoundNoPrompt shuts that executor down and closes the round on the
 * server. Hole JSON objects in holes are shared between the scorecard handlers and the upload,
 * which are linked by an is_dirty flag.
 */
package com.tordeno.android.golfer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.FBManager;
import com.tordeno.android.util.MenuBuilder;
import com.tordeno.android.util.Preferences;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener; because location updates are requested from the UI
 * thread, GPS callbacks arrive on that thread too.
 */
@SuppressLint("NewApi")
public class RoundExperienceActivity extends ProgressDialogActivity implements LocationListener {
	private String TAG = "RoundExperienceActivity";
	/**
	 * Hole objects from the server, in the order the scorecard pages through them; null until the
	 * getRoundData response arrives, so methods that read it before then end in their own catch
	 * blocks.
	 */
	private JSONArray holes;
	/**
	 * Scorecard position within holes, moved only by changeHole between 0 and 17; GPS tracking
	 * never changes it.
	 */
	private int holeIndex = 0;
	/**
	 * The hole object shown on the scorecard; it is the same object stored at holes[holeIndex], so
	 * edits to it are edits to the array entry.
	 */
	private JSONObject currentHole;
	/**
	 * Cached forecast entries; null until the first weather response, and that null is what
	 * getWeather uses to tell its first run apart from later refreshes.
	 */
	private JSONArray weather;
	/**
	 * Hole number found by GPS: -1 before any fix, 0 once fixes arrive but no hole has been
	 * matched yet, otherwise the number of the matched hole.
	 */
	private int currentHoleNumber = -1;
	/**
	 * Zone of the latest accepted fix: "tee", "green" or "other"; the empty string only before the
	 * first accepted fix.
	 */
	private String currentWhere = "";
	/**
	 * Hole number and zone of the previous accepted fix; comparing them with the current pair is
	 * how enter and exit events fire only once per change.
	 */
	private int lastHoleNumber = -1;
	private String lastWhere = "";
	/**
	 * Four-thread pool shared by every periodic task of this screen; once shut down,
	 * restartAutoRoundEndTimer stops scheduling.
	 */
	private ScheduledExecutorService scheduled;
	/**
	 * Handle of the pending automatic round end, kept so activity can cancel and reschedule it.
	 */
	private ScheduledFuture<?> autoRoundEndFuture;
	/**
	 * Sliding menu attached by configureLayout; with pacing its secondary side holds the
	 * scorecard.
	 */
	private SlidingMenu menu = null;
	private int roundID;
	/**
	 * Kept as a string for routes and comparisons, but configureLayout parses it with
	 * Integer.valueOf, so it must be numeric.
	 */
	private String courseID;
	private boolean isPacesetterCourse;
	private Location lastLocation;
	TextView temperatureLabel;
	/**
	 * Hole the round starts on, used to seed the GPS search, detect the round start and compute
	 * the final hole.
	 */
	private int startHoleNumber;
	private LocationManager locationManager;
	private Location currentLocation;
	/**
	 * True while the GPS listener is in its fast mode; onLocationChanged ignores every fix while
	 * it is false.
	 */
	private boolean isHighAccuracy = true;
	/**
	 * Read once in onCreate; it decides the layout, the label lookups and whether GPS tracking
	 * starts at all.
	 */
	private boolean pacingEnabled;

	/**
	 * Reads the round from the launching intent's extras, builds the layout, starts the async
	 * loads and schedules the periodic tasks; extras must be present and start_hole_number must be
	 * a numeric string.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Shared by the auto end, hole uploads, weather refresh and, with pacing, the GPS
		// re-arming task.
		scheduled = Executors.newScheduledThreadPool(4);
		roundID = extras.getInt("round_id");
		courseID = extras.getString("course_id");
		isPacesetterCourse = extras.getBoolean("is_pacesetter_course");
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric value, which
		// would end onCreate here.
		startHoleNumber = Integer.valueOf(extras.getString("start_hole_number"));
		TextView pace;
		// Pacing defaults to on when the setting has never been saved.
		pacingEnabled = Common.getSettings(this).getBoolean("IsPOPEnabled", true);
		Log.d(TAG, "IsPOPEnabled? "+pacingEnabled);

		Log.d(TAG, "round_id null? "+roundID);
		Log.d(TAG, "start_hole_number"+startHoleNumber);
		
		// Must run before the findViewById calls below, since views can be found only after
		// setContentView.
		configureLayout();
		
		Log.d(TAG, extras.toString());
		
		// These views exist only in the pacing layout, so without pacing the labels are left null.
		if(pacingEnabled)
		{
			temperatureLabel = (TextView) findViewById(R.id.round_experience_temperature);
			pace = (TextView) findViewById(R.id.round_experience_pace_label);
		}
		else
		{
			temperatureLabel = null;
			pace = null;
		}

		
		// Both calls return at once; holes and weather fill in later from their response
		// callbacks.
		getRoundData(roundID);
		getWeather();
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Without pacing no location updates are ever requested, so none of the tee and green
		// events fire.
		if(pacingEnabled)
			initializeLocationManager();

		if(courseID.equals(1000000) && pace != null)
		{
			pace.setText(String.format("%d:%02d ahead", 2,37));
		}

		// Captured for the anonymous tasks below, whose own this is the Runnable.
		final RoundExperienceActivity activity = this;
		
		// First run 60 minutes after start, then hourly; restartAutoRoundEndTimer replaces this
		// future on each tee, green or upload event so the hour counts from the latest activity.
		// It runs on an executor thread, not the UI thread.
		autoRoundEndFuture = scheduled.scheduleAtFixedRate(new Runnable() {
		  @Override
		  public void run() {
		    activity.endRoundNoPrompt();
		  }
		}, 60, 60, TimeUnit.MINUTES);
		
		// Uploads dirty holes every minute, on the UI thread where the scorecard edits them.
		scheduled.scheduleAtFixedRate(new Runnable() {
			
			  @Override
			  public void run() {
				  activity.runOnUiThread(new Runnable() {
					  public void run() {
						  activity.updateHoles();
					  }
				  });
			  }
			}, 1, 1, TimeUnit.MINUTES);
		
		// Each refresh replaces the cached forecast that sendLocationUpdate matches against; only
		// the first response builds the weather notification.
		scheduled.scheduleAtFixedRate(new Runnable() {
			
			  @Override
			  public void run() {
				  activity.getWeather();
			  }
			}, 30, 30, TimeUnit.MINUTES);

	}

	/**
	 * Pacing mode puts the round screen in the content with the scorecard as a right-hand
	 * secondary menu; non-pacing mode makes the scorecard the content itself with only a left
	 * menu.
	 */
	private void configureLayout()
	{
		if(pacingEnabled)
		{
			setContentView(R.layout.activity_round_experience);
			SlidingMenu newMenu;
			
			// Throws NumberFormatException if courseID is not numeric.
			newMenu = MenuBuilder.makeMenu(this, "round", Integer.valueOf(courseID));
			
			newMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			newMenu.setMode(SlidingMenu.LEFT_RIGHT);
			
			// When called again, the existing scorecard view is moved to the new menu; it must be
			// detached from its current parent first, because Android refuses to add a view that
			// already has a parent.
			if(menu != null)
			{
				View v = menu.getSecondaryMenu();	
				ViewGroup parent = (ViewGroup) v.getParent();
				parent.removeView(v);
				newMenu.setSecondaryMenu(menu.getSecondaryMenu());
			}
			else
			{
				newMenu.setSecondaryMenu(R.layout.menu_scorecard);
			}
			
			
			// Shadow drawn beside the secondary menu, a three-stop gradient fading to fully
			// transparent.
			GradientDrawable shadow = new GradientDrawable();
			shadow.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
			shadow.setColors(new int[] { 0x33000000, 0x11000000, 0x00000000});
			newMenu.setSecondaryShadowDrawable(shadow);
			
			menu = newMenu;
			
			Log.d(TAG, "Layout configured - with pacing.");
		}
		else
		{
			// Without pacing the scorecard layout is the main content, so the scorecard views used
			// by populateScorecardHole are still found.
			setContentView(R.layout.menu_scorecard);
			SlidingMenu newMenu;
			
			newMenu = MenuBuilder.makeMenu(this, "round", Integer.valueOf(courseID));
			
			newMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
			newMenu.setMode(SlidingMenu.LEFT);
			menu = newMenu;
			
			Log.d(TAG, "Layout configured - without pacing");
		}
		// Any failure in hiding the action bar is swallowed so layout setup still completes.
		try
		{
		getSupportActionBar().hide();
		} catch (Exception e) {}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG,"Resuming...");
	}
	
	@Override
	protected void onDestroy()
	{
		// A screen that goes without ending the round stops its periodic tasks and location
		// updates; a new one starts its own in onCreate.
		scheduled.shutdown();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}
	
	/**
	 * Handles the food-and-beverage notification posted by FBReminder, whose intent carries the
	 * action "fandb"; it rebuilds the menu list for this course and hands it to
	 * launchFoodAndBeverage.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if((intent.getAction().contentEquals("fandb")))
		{
			String[][] courses = Common.getCourses(this);
			int whichCourse = -1;
			
			// Takes the first course row with more than two columns whose column 1 matches
			// courseID, and only when the round started on hole 1; otherwise whichCourse stays -1.
			for(int i = 0; i < courses.length; i++)
			{
				if(startHoleNumber == 1 && courses[i].length > 2 && courses[i][1].contentEquals(courseID))
				{
					whichCourse = i;
					break;
				}
			}
			
			ArrayList<String> vals;
			// Rows with more than eight columns carry two menus, name and code in columns 4-5 and
			// 6-7; otherwise only the first pair is used. Example: a two-menu row gives [name1,
			// code1, name2, code2, null], a one-menu row gives [name1, code1, null].
			if(courses[whichCourse].length > 7)
			{
				vals = new ArrayList<String>();
				vals.add(0, courses[whichCourse][4]);
				vals.add(1, courses[whichCourse][5]);
				vals.add(2, courses[whichCourse][6]);
				vals.add(3, courses[whichCourse][7]);
			}
			else
			{
				vals = new ArrayList<String>();
				vals.add(0, courses[whichCourse][4]);
				vals.add(1, courses[whichCourse][5]);
			}
			// A course row has no unavailable message: null lets FBManager use its default.
			vals.add(null);
			
			// Builds a comma-joined copy of vals only for the debug log.
			String debug = new String();
			for(int i=0; i < vals.size(); i++)
			{
				debug = debug + vals.get(i)+",";
			}
			
			Log.d(TAG, debug);
			launchFoodAndBeverage(vals);
		}
	}
	
	/**
	 * Returning false means no options menu is shown for this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Asks for confirmation before ending; the view argument is not read, so internal callers pass
	 * a blank View.
	 */
	public void endRoundPrompt(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("End Round?");
		builder.setMessage("Are you sure you want to end your round?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				RoundExperienceActivity.this.endRoundNoPrompt();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Ends the round without asking; also run by the hourly auto-end task on an executor thread.
	 */
	public void endRoundNoPrompt()
	{
		// Queues the last uploads of edited holes before the executor stops and the screen is
		// left.
		updateHoles();
		// Shutting down a ScheduledThreadPoolExecutor cancels its periodic tasks by default, so
		// the uploads, weather refresh, GPS re-arming and auto end all stop.
		scheduled.shutdown();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        // clear all notifications
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the ongoing weather notification and any pending food-and-beverage reminder.
        nMgr.cancelAll();
        
		// Clears the stored in_round entry.
		Preferences.delete(this, "in_round");
		
		try {
			JSONObject round = new JSONObject();
			
			round.put("golfer_id", Common.getGolferID(this));
			round.put("round_id", roundID);
			// Unix time in seconds; the cast to int holds until 2038.
			round.put("finished_at", (int)(System.currentTimeMillis()/1000));
			round.put("is_active", 0);
			
			final RoundExperienceActivity activity = this;
			// Once the server answers, a progress dialog is shown for five seconds before
			// returning to the main screen with this round's id.
			WebRequest task = new WebRequest(this, getString(R.string.api_base_url)) {
				@Override
				public void onPostExecute(String result) {
					Log.i("Result:", result);
					activity.startProgress("Ending round...");
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
						activity.endProgress();
						Intent main = new Intent(activity, GolferMainActivity.class);
						// CLEAR_TOP removes activities stacked above an existing main screen
						// instance, so back does not return to the ended round.
						main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						main.putExtra("round_id", roundID);
						startActivity(main);
					 }
					},5000);
				}
			};

			String route = String.format("golfers/%s/rounds/%s",
					Common.getGolferID(this), roundID);
			task.execute(route, "true", "put", round.toString());
		} catch (Exception ex) {
			// If the request cannot even be built or started, the main screen opens at once
			// without the five-second delay.
			Intent main = new Intent(this, GolferMainActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.putExtra("round_id", roundID);
			startActivity(main);
		}	
	}

	/**
	 * Fetches the round's holes and, on reply, stores them and renders the scorecard for the
	 * current holeIndex, which is 0 on a fresh screen.
	 */
	private void getRoundData(int roundID) {
		try {
			WebRequest task = new WebRequest(this, getString(R.string.api_base_url)) {
				@Override
				public void onPostExecute(String result) {
					Log.i("Result:", result);
					try {
						// Unparseable replies only log, leaving holes null and the scorecard
						// unrendered.
						RoundExperienceActivity.this.holes = new JSONArray(result);
						populateScorecardHole();
						
					} catch (Exception ex) {
						Log.e("RoundExperienceActivity", ex.getMessage());
					}
				}
			};

			String route = String.format("golfers/%s/rounds/%s/holes",
					Common.getGolferID(this), roundID);
			task.execute(route, "true", "get");
		} catch (Exception ex) {
			Log.e("RoundExperienceActivity", ex.getMessage());
		}
	}
	
	/**
	 * Fetches the course forecast; the first reply fills the temperature label and posts a
	 * three-slot weather notification, later replies only replace the cached array.
	 */
	@SuppressLint("NewApi")
	private void getWeather() {
		try {
			final RoundExperienceActivity activity = this;
			WebRequest task = new WebRequest(this, getString(R.string.api_base_url)) {
				@SuppressLint("NewApi")
				@Override
				public void onPostExecute(String result) {
					Log.i("Result:", result);
					try {
						JSONArray w = new JSONArray(result);
						boolean isFirstRun;
						// weather is null only before the first successful reply, so the
						// notification is built once per screen.
						if(activity.weather == null)
						{
							isFirstRun = true;
						}
						else
						{
							isFirstRun = false;
						}
						activity.weather = w;
						if(isFirstRun){
							// The reply must hold at least three entries; fewer makes
							// getJSONObject throw and the notification is skipped.
							JSONObject weather1 = w.getJSONObject(0);
							JSONObject weather2 = w.getJSONObject(1);
							JSONObject weather3 = w.getJSONObject(2);
							
							String currentTemp;

							if(pacingEnabled)
							{
								currentTemp = weather1.getString("current_temp_string");
								// The update goes through runOnUiThread, so the label is changed
								// on the UI thread whichever thread delivered the reply.
								runOnUiThread(new Runnable() {
									public void run() {
										TextView temperatureLabel = (TextView) findViewById(R.id.round_experience_temperature);
										temperatureLabel.setText(String.format("%s degrees", currentTemp));
									}
								});
								Log.d(TAG, "weather1.current_temp_string: " +weather1.getString("current_temp_string")); 
								Log.d(TAG, "temperatureLabel: "+temperatureLabel.getText()); 
							}
							
							NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.ic_launcher_lollipop);
							RemoteViews notificationView;
							// API 21 and later use a separate layout, with the same view ids, for
							// the notification body.
							if(Build.VERSION.SDK_INT >= 21)
							{
								notificationView = new RemoteViews(
										getPackageName(),
										R.layout.notification_weather_timing_lollipop);
								Log.d(TAG,"Using Lollipop weather");
							}
							else
							{
								notificationView = new RemoteViews(
										getPackageName(),
										R.layout.notification_weather_timing);
								Log.d(TAG,"Using old popup.");
							}

							// The icon string with its dashes removed is looked up as a drawable
							// name; getIdentifier returns 0 when no such drawable exists.
							int resourceId = getResources().getIdentifier(
									getPackageName() + ":drawable/"
											+ weather1.getString("icon").replace("-", ""), null,
									null);

							// set values on a custom notification view
							notificationView.setImageViewResource(
									R.id.notification_weather_image_1, resourceId);

							notificationView.setTextViewText(
									R.id.notification_weather_temp_1,
									String.format("%s \u2109",
											weather1.getString("temp")));
							notificationView.setTextViewText(
									R.id.notification_weather_time_1,
									String.format("%s", weather1.getString("time")));
							notificationView.setTextViewText(
									R.id.notification_weather_wind_1,
									String.format("%s %s",
											weather1.getString("wind_speed"),
											weather1.getString("wind_direction")));

							resourceId = getResources().getIdentifier(
									getPackageName() + ":drawable/"
											+ weather2.getString("icon").replace("-", ""), null,
									null);

							// set values on a custom notification view
							notificationView.setImageViewResource(
									R.id.notification_weather_image_2, resourceId);

							notificationView.setTextViewText(
									R.id.notification_weather_temp_2,
									String.format("%s \u2109",
											weather2.getString("temp")));
							notificationView.setTextViewText(
									R.id.notification_weather_time_2,
									String.format("%s", weather2.getString("time")));
							notificationView.setTextViewText(
									R.id.notification_weather_wind_2,
									String.format("%s %s",
											weather2.getString("wind_speed"),
											weather2.getString("wind_direction")));

							resourceId = getResources().getIdentifier(
									getPackageName() + ":drawable/"
											+ weather3.getString("icon").replace("-", ""), null,
									null);

							// set values on a custom notification view
							notificationView.setImageViewResource(
									R.id.notification_weather_image_3, resourceId);

							notificationView.setTextViewText(
									R.id.notification_weather_temp_3,
									String.format("%s \u2109",
											weather3.getString("temp")));
							notificationView.setTextViewText(
									R.id.notification_weather_time_3,
									String.format("%s", weather3.getString("time")));
							notificationView.setTextViewText(
									R.id.notification_weather_wind_3,
									String.format("%s %s",
											weather3.getString("wind_speed"),
											weather3.getString("wind_direction")));

							// bigContentView exists from API 16, so older devices get no weather
							// notification at all.
							if(Build.VERSION.SDK_INT >= 16)
							{
								// Ongoing, so the golfer cannot swipe the weather away during the
								// round.
								mBuilder.setOngoing(true);
							
								// build notification:			
								@SuppressLint("NewApi") Notification notification = mBuilder.build();
								// set the custom notification view to it
								notification.contentView = notificationView;
								notification.bigContentView = notificationView;
						
								// needs to be unique int value (typically of the
								// notification class)
								mNotifyMgr.notify(10, notification);
							}
						}
					} catch (Exception ex) {
						Log.e("RoundExperienceActivity", ex.getMessage());
					}
				}
			};

			String route = String.format("courses/%s/weather",
					courseID);
			task.execute(route, "true", "get");
		} catch (Exception ex) {
			Log.e("RoundExperienceActivity", ex.getMessage());
		}
	}

	/**
	 * Sets up GPS use by scheduling startMonitoringLocation right away and then every minute;
	 * together with onLocationChanged this yields about one accepted fix per minute.
	 */
	public void initializeLocationManager() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        final RoundExperienceActivity activity = this;

		// restart high-accuracy monitoring every minute
		scheduled.scheduleAtFixedRate(new Runnable() {
			  @Override
			  public void run() {
			    activity.startMonitoringLocation();
			  }
			}, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Registers a test location provider and feeds it a mock position, replacing any provider of
     * the same name that is already registered.
     */
    public void initializeFakeLocationManager() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        String mockLocationProvider = "fake_gps";

        if (locationManager.getProvider(mockLocationProvider) != null) {
            locationManager.removeTestProvider(mockLocationProvider);
        }

        locationManager.addTestProvider(mockLocationProvider, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        locationManager.setTestProviderEnabled(mockLocationProvider, true);
        if (Build.VERSION.SDK_INT < 23 || this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			try {
				locationManager.requestLocationUpdates(mockLocationProvider, 0, 0, this);
			} catch (SecurityException e) {
				Log.i("permissions", "security exception while trying to request location updates");
			}
        }

        // Two mock fixes are built, but only mockLocation2 is pushed to the provider, in the
        // finally block.
        Location mockLocation1 = new Location(mockLocationProvider);
        mockLocation1.setAccuracy(10);
        mockLocation1.setLatitude(30.046148);
        mockLocation1.setLongitude(-81.546768);
        mockLocation1.setTime(System.currentTimeMillis());

        Location mockLocation2 = new Location(mockLocationProvider);
        mockLocation1.setAccuracy(10);
        mockLocation2.setLatitude(30.042907);
        mockLocation2.setLongitude(-81.547302);
        mockLocation2.setTime(System.currentTimeMillis()+10);

        try {
            // required for Jelly Bean and newer
            Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
            if (locationJellyBeanFixMethod != null) {
                locationJellyBeanFixMethod.invoke(mockLocation1);
            }
            if (locationJellyBeanFixMethod != null) {
                locationJellyBeanFixMethod.invoke(mockLocation2);
            }

        } catch (Exception e) {
            Log.e("RoundExperienceActivity", e.getMessage());
        } finally {
            // Runs even when makeComplete fails, so the provider always receives a location.
            locationManager.setTestProviderLocation( mockLocationProvider, mockLocation2);
        }
    }
	
	/**
	 * Adds or removes a putt, depending on which button was tapped, and then derives the score
	 * from the putts instead of keeping the old score: score = par + (putts - 2).
	 */
	public void changePutts(View view) {
		try {
			int putts = currentHole.optInt("putts", 2);
			int score = currentHole.optInt("score", currentHole.getInt("score_par"));

			
			if(view.getId() == R.id.round_experience_plus_putts){
				putts++;
			}
			else
			{
				putts--;
			}
			
			// Example: par 4 with 3 putts gives 4 + (3 - 2) = 5; this overwrites any score set
			// with the score buttons.
			score = (putts - 2) + currentHole.getInt("score_par");		
			
			currentHole.put("putts", putts);
			currentHole.put("score", score);
			// A freshly created View has id NO_ID, which matches neither score button, so
			// changeScore only commits the score, marks the hole dirty and re-renders.
			this.changeScore(new View(this));
			
		} catch (Exception ex) {
			Log.e("RoundExperienceActivity", ex.getMessage());
		}
	}
	
	/**
	 * Adjusts the score by one for the plus or minus button; any other view just saves the current
	 * score, marks the hole dirty for the next upload and re-renders.
	 */
	public void changeScore(View view) {
		try {
			int score = currentHole.optInt("score", currentHole.getInt("score_par"));
			int scorePar = currentHole.getInt("score_par");
			
			if(view.getId() == R.id.round_experience_plus_score){
				score++;
			}
			else if(view.getId() == R.id.round_experience_minus_score){
				score--;
			}			
			currentHole.put("score", score);
			currentHole.put("is_dirty", true);
			// Example: par 4 and score 6 store score_vs_par = 2.
			currentHole.put("score_vs_par", score - scorePar);
			// Writes the same object back into holes at holeIndex.
			holes.put(holeIndex, currentHole);
			
			populateScorecardHole();
		} catch (Exception ex) {
			Log.e("RoundExperienceActivity", ex.getMessage());
		}
	}
	
	/**
	 * Moves the scorecard forward or back one hole; the next button also shows a random cheer when
	 * the hole was scored at or under par.
	 */
	public void changeHole(View view) {		
		if(view.getId() == R.id.round_experience_next_button){
			try {
				int score = currentHole.optInt("score", currentHole.getInt("score_par"));
				int scorePar = currentHole.getInt("score_par");
				
				// A hole with no score counts as par here, so it always gets a cheer.
				if(score <= scorePar)
				{
					String[] msgPick = {"Awesome","Keep it going", "Great hole!"};
					
					int idx = new Random().nextInt(msgPick.length);
					String msg = msgPick[idx];
					
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
					toast.show();	
				}
			} catch (Exception ex) {
				
			}
			// Assumes 18 holes: next on index 17 asks to end the round instead of advancing.
			if(holeIndex < 17){
				holeIndex++;
			}
			else
			{
				endRoundPrompt(new View(this));
			}
		}
		else
		{
			// Back stops at index 0.
			if(holeIndex > 0){
				holeIndex--;
			}
		}	
		
		populateScorecardHole();
	}
	
	/**
	 * Runs on arrival at a tee: maybe posts a food-and-beverage reminder, resets the auto-end hour
	 * and reports the position flagged as a tee.
	 */
	public void didEnterTee(int holeNumber)
	{
		FBReminder(holeNumber, "tee");
		restartAutoRoundEndTimer();

		getResources();
		
		sendLocationUpdate(currentLocation, holeNumber, true, false);
	}
	
	/**
	 * Runs on leaving a tee; leaving the starting hole's tee sends started_at with the current
	 * time, and does so again each time that tee is left.
	 */
	public void didExitTee(int holeNumber)
	{
		restartAutoRoundEndTimer();

		// if we just left teeing off, but the same hole we were supposed to start on, then start the round
		if(startHoleNumber == holeNumber)
		{
			try {
				// Only started_at is sent; finished_at and is_active are sent by endRoundNoPrompt.
				JSONObject round = new JSONObject();
				
				round.put("golfer_id", Common.getGolferID(this));
				round.put("round_id", roundID);
				round.put("started_at", (int)(System.currentTimeMillis()/1000));
				
				WebRequest task = new WebRequest(this, getString(R.string.api_base_url)) {
					@Override
					public void onPostExecute(String result) {
						Log.i("Result:", result);
					}
				};

				String route = String.format("golfers/%s/rounds/%s",
						Common.getGolferID(this), roundID);
				task.execute(route, "true", "put", round.toString());
			} catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Runs on arrival at a green: maybe posts a reminder, resets the auto-end hour, reports the
	 * position flagged as a green and, on the last hole of the round, asks to end it.
	 */
	public void didEnterGreen(int holeNumber)
	{
		FBReminder(holeNumber, "green");
		restartAutoRoundEndTimer();
		
		sendLocationUpdate(currentLocation, holeNumber, false, true);
		
		// The last hole is 17 holes after the start, wrapped past 18. Examples: start 1 gives 18;
		// start 10 gives 27 - 18 = 9.
		int finalHole = startHoleNumber + 17;
		if(finalHole > 18)
		{
			finalHole = finalHole - 18;
		}
		// reached the green of the last hole of the round
		if(currentHoleNumber == finalHole)
		{
			endRoundPrompt(new View(this));
		}
	}
	
	public void didExitGreen(int holeNumber)
	{
		// reset auto round end timeout
		restartAutoRoundEndTimer();
	}
	
	/**
	 * Reports a fix that caused no tee or green event; a hole number of 0 makes sendLocationUpdate
	 * leave the number out.
	 */
	public void didUpdateLocation()
	{
		sendLocationUpdate(currentLocation, currentHoleNumber, false, false);
	}
	
	public void gotoProfile(View v){
		Intent goToProfile = new Intent(this, GolferProfileActivity.class);
		goToProfile.putExtra("is_edit", true);
		startActivity(goToProfile);
	}
	
	/**
	 * Records the tee shot result as "l", "h" or "r", shows a toast and keeps exactly one of the
	 * three buttons selected.
	 */
	public void fairwayHitOrMissed(View view) {
		Button left, center, right;
		
		left = (Button) findViewById(R.id.round_experience_fairway_left_button);
		center = (Button) findViewById(R.id.round_experience_fairway_hit_button);
		right = (Button) findViewById(R.id.round_experience_fairway_right_button);
		
		try {
			if(view.getId() == R.id.round_experience_fairway_left_button){
				currentHole.put("fairway_hit", "l");
				Toast toast = Toast.makeText(this, "Missed Left", Toast.LENGTH_LONG);
				toast.show();
				left.setSelected(true);
				center.setSelected(false);
				right.setSelected(false);
			}
			else if(view.getId() == R.id.round_experience_fairway_right_button){
				currentHole.put("fairway_hit", "r");
				Toast toast = Toast.makeText(this, "Missed Right", Toast.LENGTH_LONG);
				toast.show();
				left.setSelected(false);
				center.setSelected(false);
				right.setSelected(true);
			}
			else if(view.getId() == R.id.round_experience_fairway_hit_button)
			{
				currentHole.put("fairway_hit", "h");
				String[] msgPick = {"Good Ball!","Nice Drive!", "Right down the middle!", "Beauty"};
				
				int idx = new Random().nextInt(msgPick.length);
				String msg = msgPick[idx];
				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				toast.show();	
				left.setSelected(false);
				center.setSelected(true);
				right.setSelected(false);
			}
			// Any other view leaves fairway_hit unchanged but still marks the hole dirty.
			currentHole.put("is_dirty", true);
			holes.put(holeIndex, currentHole);
		} catch (Exception e) {
			Log.e("RoundExperienceActivity", e.getMessage());
		}
	}

	/**
	 * Opens the food-and-beverage order flow when the course allows it, and otherwise shows an
	 * unavailable dialog. data holds a name and code per menu followed by one message entry, as
	 * built by onNewIntent.
	 */
	public void launchFoodAndBeverage(ArrayList<String> data)
	{
		Log.d(TAG, "launching F&B");

		if(!isPacesetterCourse)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
				    "These features are only available at Pacesetter Member courses.")
			        .setTitle("Unavailable")
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     // User clicked OK button
	                     
	                 }
			       });
		    
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			// Menu one is always read from indices 0 and 1, with index 2 taken as the message.
			Bundle param = new Bundle();
	    	param.putInt("round_id", roundID);
	    	param.putString("course_id", courseID);
			param.putString("menu_1_name", data.get(0));
			param.putString("menu_1_code", data.get(1));
			param.putString("unavailable_message", data.get(2));
			Log.d(TAG, "unavailable_message/data[2]: "+data.get(2));
			
			// With five entries, index 2 is the second menu's name and index 4 the message.
			// Example: [n1, c1, n2, c2, null] gives menu_2_name n2, menu_2_code c2 and a null
			// message.
			if(data.size() > 3){
				param.putString("menu_2_name", data.get(2));
				param.putString("menu_2_code", data.get(3));
				param.putString("unavailable_message", data.get(4));
			}
			FBManager.getFB(param, this);
		}
		
	}
	
	/**
	 * A successful result for request code 0 slides the menu closed to show the main content.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  if (requestCode == 0) {
	     if (resultCode == RESULT_OK) {
	        menu.showContent(true);
	     }
	  }
	}
	
	/**
	 * Back first closes an open menu; otherwise it only offers to end the round, so the screen is
	 * never left by back alone.
	 */
	@Override
	public void onBackPressed () {	
		Log.d(TAG, "onBackPressed Called");
		if ( menu.isMenuShowing() ) {
			Log.d(TAG, "menu showing, toggling");
			menu.toggle();
		} 
		else 
		{
			Log.d(TAG, "menu not showing");
			endRoundPrompt(new View(this));
		}
	}    
	
	/**
	 * Renders the hole at holeIndex into the scorecard views: hole number and yardage, putts,
	 * score, fairway buttons and the running total of earlier holes.
	 */
	private void populateScorecardHole() {
		try {
			currentHole = holes.getJSONObject(holeIndex);
			// Every render flags the shown hole dirty, so it is uploaded on the next minute tick
			// even without edits.
			currentHole.put("is_dirty", true);
			// A hole without a score starts at par with two putts.
			if(currentHole.isNull("score")){
				currentHole.put("score", currentHole.getInt("score_par"));
				currentHole.put("putts", 2);	
			}
			TextView holeInfo = (TextView) findViewById(R.id.round_experience_hole_number_and_yardage);
			TextView putts = (TextView) findViewById(R.id.round_experience_putts);
			TextView score = (TextView) findViewById(R.id.round_experience_score);
			ImageView scoringBackground = (ImageView) findViewById(R.id.round_experience_scoring_background);
			Button fairwayLeft = (Button) findViewById(R.id.round_experience_fairway_left_button);
			Button fairwayHit = (Button) findViewById(R.id.round_experience_fairway_hit_button);
			Button fairwayRight = (Button) findViewById(R.id.round_experience_fairway_right_button);
			TextView scoreThroughCurrent = (TextView) findViewById(R.id.round_experience_score_through);
			int holeScore = currentHole.optInt("score", currentHole.getInt("score_par"));
			int holePutts = currentHole.optInt("putts", 2);

			holeInfo.setText(String.format("Hole #%s\n%s yards", currentHole.getString("number"), currentHole.getString("yards")));
			putts.setText(String.format("Putts: %s", holePutts));
			score.setText(String.format("Score: %s", holeScore));
			
			// getString returns the numeric par as text, so par 3 compares equal to "3"; par-3
			// holes hide the fairway buttons and dim the background.
			if(currentHole.getString("score_par").equals("3"))
			{
				scoringBackground.setAlpha(0.3f);
				fairwayLeft.setVisibility(View.INVISIBLE);
				fairwayHit.setVisibility(View.INVISIBLE);
				fairwayRight.setVisibility(View.INVISIBLE);
			}
			else
			{
				scoringBackground.setAlpha(0.7f);
				fairwayLeft.setVisibility(View.VISIBLE);
				fairwayHit.setVisibility(View.VISIBLE);
				fairwayRight.setVisibility(View.VISIBLE);

			}
			
			// Restores the saved fairway choice, with no button selected when none is stored.
			String fairway_hit = currentHole.optString("fairway_hit", "");
			if(fairway_hit.equals("l"))
			{
				fairwayLeft.setSelected(true);
				fairwayHit.setSelected(false);
				fairwayRight.setSelected(false);
			}
			else if(fairway_hit.equals("h"))
			{
				fairwayLeft.setSelected(false);
				fairwayHit.setSelected(true);
				fairwayRight.setSelected(false);
			}
			else if(fairway_hit.equals("r"))
			{
				fairwayLeft.setSelected(false);
				fairwayHit.setSelected(false);
				fairwayRight.setSelected(true);
			}
			else
			{
				fairwayLeft.setSelected(false);
				fairwayHit.setSelected(false);
				fairwayRight.setSelected(false);
			}
			
			
			// The running total is hidden on the first scorecard hole, where nothing precedes it.
			if(holeIndex != 0)
			{
				scoreThroughCurrent.setVisibility(View.VISIBLE);
			}
			else
			{
				scoreThroughCurrent.setVisibility(View.INVISIBLE);
			}
			if(holeIndex != 0){
				int runningTotal = 0;
				String lastHole = "";
				
				// Sums the holes before the shown one in array order, counting an unscored hole as
				// par. Example: holes scored 4 and 5 before the third entry show "Score thru #2:
				// 9" when the second hole's number is 2.
				for(int i = 0; i < holes.length(); i++){
					JSONObject hole = holes.getJSONObject(i);
					
					if(hole.getString("number").equals(currentHole.getString("number"))){
						break;
					}
					lastHole = hole.getString("number");
					runningTotal += hole.optInt("score", hole.getInt("score_par"));
				}
				
				// Html.fromHtml renders the strong tag so the total appears in bold.
				scoreThroughCurrent.setText(Html.fromHtml(String.format("Score thru #%s: <strong>%d</strong>", lastHole,  runningTotal)));
				
			}
			
		} catch (Exception ex) {
			Log.e("RoundExperienceActivity", ex.getMessage());
		}
	}

	/**
	 * Turns each accepted GPS fix into tee and green events. Fixes are ignored while in slow mode,
	 * and fixes with accuracy outside 0 to 10 m are dropped. A fix that passes switches to slow
	 * mode, so there is about one accepted fix per minute until the next re-arm.
	 */
	@Override
	public void onLocationChanged(Location aLocation) {
		// Fixes delivered by the slow request are dropped here.
		if (!isHighAccuracy)
		{
			return;
		}
		boolean firedLocation = false;
		currentLocation = aLocation;
        
        if(lastLocation == null)
        {
        	lastLocation = currentLocation;
        }
        // Moves from "no fix yet" to "position unknown", which makes the search below start from
        // the starting hole.
        if(currentHoleNumber == -1)
        {
        	currentHoleNumber = 0;
        	lastHoleNumber = 0;
        }
                
        // Dropping an inaccurate fix keeps fast mode active, so the next fix is tried.
        if(aLocation.getAccuracy() < 0 || aLocation.getAccuracy() > 10)
        {
            // discard the location since it's inaccurate
        	return;
        }
        
        try
        {
	        // Finds the index of the starting hole when the position is unknown, or of the current
	        // hole otherwise; the loop does not stop at a match and falls back to 0 when nothing
	        // matches.
	        int startIndex = 0;
	        // find location in hole list
	        for (int i = 0; i < holes.length(); i++){
	            JSONObject h = holes.getJSONObject(i);
	            if(currentHoleNumber == 0)
	            {
	                // we don't know where we are, start searching from the starting hole
	            	if(startHoleNumber == h.getInt("number"))
	            	{
	            		startIndex = i;
	            	}
	            }
	            else
	            {
	                // we know our last location and where we probably are, next so just search for that
	            	if(currentHoleNumber == h.getInt("number"))
	            	{
	            		startIndex = i;
	            	}
	            }
	        }
	        
	        // don't go too far
	        int endIndex = startIndex + 5;
	        // Only six holes from startIndex are checked, clipped at the array end. Example: with
	        // 18 holes and startIndex 15, endIndex 20 becomes 17.
	        if(endIndex >= holes.length())
	        {
	        	endIndex = holes.length() - 1;
	        }
	        
	        // Switches to slow updates as soon as one accurate fix has been taken, until the next
	        // minute's re-arm.
	        slowMonitoringLocation();
	        
	        for (int i = startIndex; i <= endIndex; i++){
	            JSONObject h = holes.getJSONObject(i);
	            Location tee = new Location("Tee");

	            tee.setLatitude(h.getDouble("tee_latitude"));
	            tee.setLongitude(h.getDouble("tee_longitude"));
	            // A tee counts within 30 m; when several holes in the window match, the last one
	            // checked wins.
	            if(aLocation.distanceTo(tee) < 30)
	            {
	                currentHoleNumber = h.getInt("number");
	                currentWhere = "tee";
	                firedLocation = true;
	                // Fires only on a change of zone or hole, so standing on one tee over several
	                // fixes triggers one event.
	                if(!lastWhere.equals("tee") || lastHoleNumber != currentHoleNumber)
	                {
	                	didEnterTee(currentHoleNumber);
	                }
	            }

	            Location green = new Location("Green");
	            green.setLatitude(h.getDouble("green_latitude"));
	            green.setLongitude(h.getDouble("green_longitude"));
	            // Greens get a wider 40 m radius; a fix near both a tee and a green ends up as
	            // "green", since the green is checked second.
	            if(aLocation.distanceTo(green) < 40)
	            {
	                currentHoleNumber = h.getInt("number");
	                currentWhere = "green";
	                firedLocation = true;
	                if(!lastWhere.equals("green") || lastHoleNumber != currentHoleNumber)
	                {
	                	didEnterGreen(currentHoleNumber);
	                }
	            }

	        }
	        
	        // we are neither at a tee nor a green
	        if(!firedLocation)
	        {
	            currentWhere = "other";
	        }
	        
	        // did we leave a tee we were waiting on?
	        if(lastWhere.equals("tee") && !currentWhere.equals("tee"))
	        {
	            // An exit event counts as a report too, so no plain location update follows it.
	            firedLocation = true;
	        	didExitTee(lastHoleNumber);
	        }

	        // did we leave a green we were waiting on?
	        if(lastWhere.equals("green") && !currentWhere.equals("green"))
	        {
	            firedLocation = true;
	        	didExitGreen(lastHoleNumber);
	        }
	        
	        // Fixes away from tees and greens, or still on the same tee or green, are sent as
	        // plain position updates.
	        if(!firedLocation)
	        {
	        	didUpdateLocation();
	        }
	        
	        // Saved only for fixes that got this far; dropped fixes leave the previous zone in
	        // place.
	        lastLocation = aLocation;
	        lastHoleNumber = currentHoleNumber;
	        lastWhere = currentWhere;
	        
	    } catch(Exception ex) {
	    }
	}

	/**
	 * With pacing, shows the pace as unavailable and tells the golfer that GPS is off.
	 */
	@Override
	public void onProviderDisabled(String provider) {		
		if(pacingEnabled)
		{
			TextView paceLabel = (TextView) findViewById(R.id.round_experience_pace);
			paceLabel.setText("Unavailable");
			Toast toast = Toast.makeText(this, "GPS is disabled so we won't be able to keep pacing information or know the location to deliver your food and beverage order. Please enable it and restart your round for the best experience.", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	public void restartAutoRoundEndTimer()
	{
		// Cancels the pending automatic end and schedules a new one 60 minutes out, so a round
		// ends by itself only after an hour with no tee, green or scorecard activity. Once the
		// round has ended the executor is shut down and nothing is scheduled.
		if(scheduled.isShutdown())
		{
			return;
		}
		autoRoundEndFuture.cancel(true);
		final RoundExperienceActivity activity = this;
		autoRoundEndFuture = scheduled.scheduleAtFixedRate(new Runnable() {
			  @Override
			  public void run() {
			    activity.endRoundNoPrompt();
			  }
			}, 60, 60, TimeUnit.MINUTES);
    }

	 public void showScorecard(View view)
	 {
	    menu.showSecondaryMenu(true);
	 }
	
	 /**
	  * PUTs the fix to the pace route; the reply holds pace in seconds and the forecast hours for
	  * the holes at indices 0, 8 and 17, shown in the same notification slot, id 10, as the
	  * weather notification.
	  */
	 @SuppressLint("NewApi")
	public void sendLocationUpdate(Location location, int holeNumber, boolean isTee, boolean isGreen)
	 {
		final TextView paceLabel = (TextView) findViewById(R.id.round_experience_pace);
		
		final int white = getResources().getColor(R.color.white);
		
		try
		{	
			// Unix time in seconds, truncated to int.
			int currentTime = (int) (System.currentTimeMillis() /1000);
			
	        JSONObject locationData = new JSONObject();
	        locationData.put("latitude", location.getLatitude());
	        locationData.put("longitude", location.getLongitude());
	        locationData.put("created_at", currentTime);
	        locationData.put("is_tee", isTee?1:0);
	        locationData.put("is_green", isGreen?1:0);
	        // 0 and -1 mean the hole is unknown, so the number is left out.
	        if(holeNumber > 0)
	        {
	        	locationData.put("number", holeNumber);
	        }
			
			final RoundExperienceActivity activity = this;
			WebRequest task = new WebRequest(this, getString(R.string.api_base_url)) {
				@SuppressWarnings("deprecation")
				@Override
				public void onPostExecute(String result) {
					Log.i("RoundExperienceActivity", result);

					try {
						// Replies without a pace field change nothing on screen.
						JSONObject weatherAndPace = new JSONObject(result);
						if(weatherAndPace.has("pace"))
						{
							NotificationManager mNotifyMgr;
							NotificationCompat.Builder mBuilder;
							Notification notification;
							
							Log.d(TAG,"pace: "+weatherAndPace.getInt("pace"));
	
							int pace = weatherAndPace.getInt("pace");
							// Positive pace means behind and zero or negative means ahead.
							// Example: 157 shows "2:37 behind", and -75 shows "1:15 ahead".
							if(pace > 0)
							{
								int minutes = pace / 60;
								int seconds = pace % 60;
								
								paceLabel.setTextColor(white);
								paceLabel.setText(String.format("%d:%02d behind", minutes, seconds));
							}
							else
							{
								pace = Math.abs(pace);
								int minutes = pace / 60;
								int seconds = pace % 60;
								
								paceLabel.setTextColor(white);
								paceLabel.setText(String.format("%d:%02d ahead", minutes, seconds));
							}
							
							
							// set up weather notification layout
							
							// get weather data for this event
							JSONObject weather1 = new JSONObject();
							JSONObject weather2 = new JSONObject();
							JSONObject weather3 = new JSONObject();
							
							// The first, ninth and eighteenth entries of holes are used, so holes
							// must have at least 18 entries or this update throws and is logged.
							JSONObject hole1 = activity.holes.getJSONObject(0);
					        JSONObject hole9 = activity.holes.getJSONObject(8);
					        JSONObject hole18 = activity.holes.getJSONObject(17);
							
							
							// Each slot takes the forecast entry whose weather_hour equals the
							// hour in the reply; if none matches, the slot keeps an empty object
							// without "icon" and is hidden below.
							for (int i = 0; i < activity.weather.length(); i++){
								JSONObject wx = activity.weather.getJSONObject(i);
								
								if(weatherAndPace.getString("hole_1_weather_hour").equals(wx.get("weather_hour")))
								{
									weather1 = wx;
								}
								if(weatherAndPace.getString("hole_9_weather_hour").equals(wx.get("weather_hour")))
								{
									weather2 = wx;
								}
								if(weatherAndPace.getString("hole_18_weather_hour").equals(wx.get("weather_hour")))
								{
									weather3 = wx;
								}
							}
					        
							mNotifyMgr = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	
							mBuilder = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.ic_launcher);
							mBuilder.setOngoing(true);
							
							RemoteViews notificationView;
							if(Build.VERSION.SDK_INT >= 21)
							{
								notificationView = new RemoteViews(
									getPackageName(),
									R.layout.notification_weather_timing_lollipop);
								Log.d(TAG,"Using Lollipop weather");
							}
							else
							{
								notificationView = new RemoteViews(
									getPackageName(),
									R.layout.notification_weather_timing);
								Log.d(TAG,"Using old popup.");
							}
							
							
							// show first hour on path
							if(weather1 != null && weather1.has("icon"))
							{
								// Shows the hole label for this slot; the slot's time comes from
								// the pace reply rather than the forecast.
								notificationView.setViewVisibility(R.id.notification_weather_hole_1, View.VISIBLE);
								notificationView.setTextViewText(R.id.notification_weather_hole_1, String.format("#%s", hole1.getString("number")));
								int resourceId = getResources().getIdentifier(getPackageName() +":drawable/"+ weather1.getString("icon").replace("-", ""), null, null);
								// set values on a custom notification view
								notificationView.setImageViewResource(R.id.notification_weather_image_1, resourceId);
								notificationView.setTextViewText(R.id.notification_weather_temp_1, String.format("%s \u2109", weather1.getString("temp")));
								notificationView.setTextViewText(R.id.notification_weather_time_1, String.format("%s", weatherAndPace.getString("hole_1_display_time")));
								notificationView.setTextViewText(R.id.notification_weather_wind_1, String.format("%s %s", weather1.getString("wind_speed"), weather1.getString("wind_direction")));
							}
							else
							{
								// remove it from the view
								notificationView.setViewVisibility(R.id.notification_weather_layout_1, View.GONE);
							}
							
							// show 9th hole on path
							if(weather2 != null && weather2.has("icon"))
							{
								notificationView.setViewVisibility(R.id.notification_weather_hole_2, View.VISIBLE);
								notificationView.setTextViewText(R.id.notification_weather_hole_2, String.format("#%s", hole9.getString("number")));
								int resourceId = getResources().getIdentifier(getPackageName() +":drawable/"+ weather2.getString("icon").replace("-", ""), null, null);
								// set values on a custom notification view
								notificationView.setImageViewResource(R.id.notification_weather_image_2, resourceId);
								notificationView.setTextViewText(R.id.notification_weather_temp_2, String.format("%s \u2109", weather2.getString("temp")));
								notificationView.setTextViewText(R.id.notification_weather_time_2, String.format("%s", weatherAndPace.getString("hole_9_display_time")));
								notificationView.setTextViewText(R.id.notification_weather_wind_2, String.format("%s %s", weather2.getString("wind_speed"), weather2.getString("wind_direction")));
							}
							else
							{
								// remove it from the view
								notificationView.setViewVisibility(R.id.notification_weather_layout_2, View.GONE);
							}
							
							if(weather3 != null && weather3.has("icon"))
							{
								notificationView.setViewVisibility(R.id.notification_weather_hole_3, View.VISIBLE);
								notificationView.setTextViewText(R.id.notification_weather_hole_3, String.format("#%s", hole18.getString("number")));
								int resourceId = getResources().getIdentifier(getPackageName() +":drawable/"+ weather3.getString("icon").replace("-", ""), null, null);
								// set values on a custom notification view
								notificationView.setImageViewResource(R.id.notification_weather_image_3, resourceId);
								notificationView.setTextViewText(R.id.notification_weather_temp_3, String.format("%s \u2109", weather3.getString("temp")));
								notificationView.setTextViewText(R.id.notification_weather_time_3, String.format("%s", weatherAndPace.getString("hole_18_display_time")));
								notificationView.setTextViewText(R.id.notification_weather_wind_3, String.format("%s %s", weather3.getString("wind_speed"), weather3.getString("wind_direction")));
							}
							else
							{
								// remove it from the view
								notificationView.setViewVisibility(R.id.notification_weather_layout_3, View.GONE);
							}
							
							// build notification:			
							if(Build.VERSION.SDK_INT >= 16)
							{
								// As with the first weather notification, this one is posted only
								// on API 16 and later.
								notification = mBuilder.build();
							// set the custom notification view to it
								notification.contentView = notificationView;
								notification.bigContentView = notificationView;
						
								// needs to be unique int value (typically of the
								// notification class)
								mNotifyMgr.notify(10, notification);
							}
						}
						else
						{
							Log.d(TAG, "No pacing information.");
						}
						
					} catch (Exception ex) {
						Log.e("RoundExperienceActivity", ex.getMessage());
					}
					
				}

			};

			// The same route receives every position report, whether tee, green or plain.
			String route = String.format("golfers/%s/rounds/%s/pace", Common.getGolferID(this), roundID);
			task.execute(route, "true", "put", locationData.toString());

		} catch(Exception ex){
			Log.e("RoundExperienceActivity", ex.getMessage());
		}
	}
	
	public void showMenu(View view)
	{
		menu.showMenu(true);
	}
	
	public boolean isPacesetterCourse() {
		return isPacesetterCourse;
	}

	public int getRoundID()
	{
		return roundID;
	}
	public String getCourseID()
	{
		return courseID;
	}
	
	/**
	 * Switches the listener to fast GPS updates and sets isHighAccuracy at once, so the next fix
	 * is processed.
	 */
	public void startMonitoringLocation()
	{		
		final RoundExperienceActivity activity = this;
		
		this.isHighAccuracy = true;
		// The request runs through runOnUiThread because this is called from the executor thread:
		// requestLocationUpdates with a listener needs a thread with a Looper and delivers
		// callbacks on that thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				locationManager.removeUpdates(activity);
				// Without fine location permission on API 23 and later, the old updates stay
				// removed and no new request is made.
				if (Build.VERSION.SDK_INT >= 23) {
					if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
				}
				try {
					locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, activity);
				} catch (SecurityException e) {
					Log.i("permissions", "security exception while trying to request location updates");
				}
			}
		});
	}
	
	/**
	 * Swaps to GPS updates at most every five minutes and 1000 m; onLocationChanged ignores them
	 * while isHighAccuracy is false.
	 */
	public void slowMonitoringLocation()
	{
		final RoundExperienceActivity activity = this;
		this.isHighAccuracy = false;
		this.runOnUiThread(new Runnable() {
			public void run() {
				locationManager.removeUpdates(activity);
				if (Build.VERSION.SDK_INT >= 23) {
					if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
				}
				try {
					locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 300000, 1000, activity);
				} catch (SecurityException e) {
					Log.i("permissions", "security exception while trying to request location updates");
				}
			}
		});			
	}
	
	/**
	 * Uploads each dirty hole with its own request; if any were dirty, the auto-end hour starts
	 * again.
	 */
	public void updateHoles()
	{
		boolean dirty = false;
		try {
			for(int i = 0; i < holes.length(); i++){
				JSONObject hole = holes.getJSONObject(i);
				// Only holes flagged dirty are sent; the flag is cleared when the upload succeeds
				// and the hole was not edited again meanwhile, so a newer edit is sent next time.
				if(hole.optBoolean("is_dirty", false))
				{
					dirty = true;
					final int holeIndex = i;
					// Snapshot of the hole as sent; it is compared on reply to tell whether the
					// hole changed while the request was in flight.
					final String sent = hole.toString();
					WebRequest task = new WebRequest(this, getString(R.string.api_base_url)) {
						@Override
						public void onPostExecute(String result) {
							Log.i("RoundExperienceActivity", result);
							try {
								// didError is set on the request object itself; the flag stays set
								// after a failure, so the hole goes again next minute.
								if(!didError && sent.equals(hole.toString()))
								{
									hole.put("is_dirty", false);
								}
								holes.put(holeIndex, hole);
							} catch (Exception ex) {
								Log.e("RoundExperienceActivity", ex.getMessage());
							}
						}
					};
					String route = String.format("golfers/%s/rounds/%s/hole/%s", Common.getGolferID(this), roundID, hole.get("number"));
					task.execute(route, "true", "put", sent);
				}
			}
		} catch (Exception e) {}
		// Holes marked dirty count as activity, so the automatic end waits another hour.
		if(dirty)
		{
			restartAutoRoundEndTimer();
		}
	}
	
	/**
	 * Posts an order reminder when food and beverage is enabled and a course row lists this hole
	 * and zone, and returns whether one was posted.
	 */
	public boolean FBReminder(int holeNumber, String location)
	{
		final RoundExperienceActivity activity = this;
		getResources();
		// Reads the saved setting that decides whether any reminder is looked for.
		boolean isFBEnabled = Common.getSettings(activity).getBoolean("fb_enabled");
		boolean foodreminder = false;
		
		if(isFBEnabled)
		{
			// lets see if we can actually find a food/beverage notification to give
			String[][] courses = Common.getCourses(this);
			
			int whichCourse = -1;
			
			for(int i = 0; i < courses.length; i++)
			{
				// A course row matches only when the round started on hole 1, it carries the menu
				// (columns 4 and 5), the course id matches, and columns 2 and 3 equal the hole
				// number and the zone ("tee" or "green").
				if(startHoleNumber == 1 && courses[i].length > 5 && courses[i][1].contentEquals(courseID) 
						&& courses[i][2].contentEquals(String.valueOf(holeNumber)) && courses[i][3].contentEquals(location))
				{
					foodreminder = true;
					whichCourse = i;
					break;
				}
			}
			
			if(foodreminder)
			{
				String menuName, menuCode;
				menuName = courses[whichCourse][4];
				menuCode = courses[whichCourse][5];
				
				Log.d(TAG, "Running F&B Reminder.");
				
				NotificationManager mNotifyMgr;
				NotificationCompat.Builder mBuilder;

				mNotifyMgr = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);


				// Tapping the reminder opens this activity with action "fandb", the action
				// onNewIntent looks for.
				Intent intent = new Intent(this, RoundExperienceActivity.class);
				intent.setAction("fandb");
				
				Log.d(TAG,"code:"+menuCode+", name:"+menuName);
				Log.d(TAG,"which course? "+whichCourse);

				// Request code 0 and flags 0: later reminders reuse the same PendingIntent slot.
				PendingIntent resultPendingIntent =
				    PendingIntent.getActivity(
				    this,
				    0,
				    intent,
				    0
				);

				mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Place Order")
						.setStyle(new NotificationCompat.BigTextStyle()
						.bigText("Place your order now for the "+menuName))
						.setAutoCancel(true)
						.setContentText("Place your order now for the "+menuName);
				
				mBuilder.setContentIntent(resultPendingIntent);

				// Fixed id 2, separate from the weather id 10, so a newer reminder replaces the
				// older one and leaves the weather shown.
				mNotifyMgr.notify(2, mBuilder.build());
			}
			// True only when a matching row was found and the notification was posted.
			return foodreminder;
		}
		else
		{
			return false;
		}
	}
}
