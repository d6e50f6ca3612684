/*
 * Receives push messages handed over by GcmBroadcastReceiver and turns them into status-bar
 * notifications. Silent messages, marked with "content-available" set to "1", carry a center
 * point, a radius in miles and a text. That text is posted only when the device's most accurate
 * last known location lies within the radius, and the server is then told with a PUT. Other
 * messages are sorted by GCM message type: errors and deletions become notices of their own,
 * messages from "google.com/iid" are dropped, and ordinary ones are posted, with survey messages
 * opening a survey dialog. All notifications share one ID, so each replaces the one before, and
 * every path that returns normally releases the receiver's wake lock.
 */
package com.tordeno.android.golfer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.util.List;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the wake lock.
 */

public class GcmIntentService extends IntentService {
	/**
	 * Passed to every notify call, so a new notification replaces the one still shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	final String TAG = "GcmIntentService";
	private NotificationManager notificationManager;
	LocationManager mLocationManager;

    public GcmIntentService() {
        super("GcmIntentService");
        Log.d(TAG, "GCM Constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d(TAG, "Handling Intent: " + intent.getExtras().toString());
    	Bundle extras = intent.getExtras();
    	
    	// Only the exact string "1" marks a silent message; a missing key reads as "0".
    	if (extras.getString("content-available", "0").contentEquals("1")) {
    		// This message is a silent notification.  Retrieve the distance, message, location, etc.
    		evaluateProximityPush(extras);
    		// The silent path releases the wake lock itself, because it skips the release at the
    		// end of the other branch.
    		GcmBroadcastReceiver.completeWakefulIntent(intent);
    	} else {
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	        // The getMessageType() intent parameter must be the intent you received
	        // in your BroadcastReceiver.
	        String messageType = gcm.getMessageType(intent);
	
	        Log.d(TAG, "Message Type: " + messageType);
	        
	        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
	            // Instead of just looking for a "message", we're going to "switch" on the messageType here.
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	                sendNotification("Send error: " + extras.toString(), null);
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	                sendNotification("Deleted messages on server: " + extras.toString(), null);
	            // If it's a regular GCM message, do some work.
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	            	// Messages from this sender are about the registration token; the wake lock is
	            	// released before the early return, since the release below would be skipped.
	            	if (extras.getString("from").contentEquals("google.com/iid")) {
	            		Log.d(TAG, "From GCM! Deferring token update request to login process.");
	            		GcmBroadcastReceiver.completeWakefulIntent(intent);
	            		return;
	            	}
	            	
	                // Post notification of received message.
	                sendNotification(extras.getString("message"), extras);
	                
	                // The match is case-sensitive. evaluateSurveyPush only logs the survey id and
	                // text, while the dialog itself is wired up in sendNotification.
	                if (extras.getString("message", "").contains("Survey")){
	                	evaluateSurveyPush(extras);
	                }
	            }
	        }
	        
	        // Release the wake lock provided by the WakefulBroadcastReceiver.
	        GcmBroadcastReceiver.completeWakefulIntent(intent);
    	}
    }
    
    private void evaluateSurveyPush(Bundle extras){
    	
    	String surveyID = extras.getString("golfer_survey_id");
		String surveyText = extras.getString("survey_text");

		Log.d(TAG,"Payload: " + surveyID + surveyText);
    }
    
    private void evaluateProximityPush(Bundle extras) {
    	Log.d(TAG, "received silent notification (proximity)");
    	String message = extras.getString("message", "");
    	// Absent fields parse as 0, so a message without a distance passes only when the device is
    	// exactly at the center point.
    	double distance = Double.parseDouble(extras.getString("distance", "0"));
    	double latitude_center = Double.parseDouble(extras.getString("latitude", "0"));
    	double longitude_center = Double.parseDouble(extras.getString("longitude", "0"));
    	
    	Location clientLocation = new Location("clientLocation");
    	clientLocation.setLatitude(latitude_center);
    	clientLocation.setLongitude(longitude_center);
    	    	
    	Log.d(TAG, "distance: " + distance + ", latitude: " + latitude_center + ", longitude: " + longitude_center + ", message: " + message); 
	    // The check below turns distanceTo's metres into miles: 1609 m × 0.000621371192 ≈ 0.9998,
	    // so a "distance" of 1 passes. With no known location, nothing is posted.
	    Location location = getLastKnownLocation();
	    Log.d(TAG, "Notification Current Location is: " + location);
	    
	    // distance from metres to miles
	    if (location != null && (clientLocation.distanceTo(location))*.000621371192 <= distance) {
	    	// the distance between our location and the location in this notification is within range.
	    	Log.d(TAG, "within distance");
	    	sendNotification(message, extras);
	    	// An absent notification_id leaves the request path ending in
	    	// "received_proximity_push/".
	    	proximityNotificationReceived(extras.getString("notification_id", ""));
	    }
    }
    
    private void proximityNotificationReceived(String notificationID){
    	WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);

				if (didError){
					Log.d(TAG, "Proximity Notification Received - Failed to Notify API");
				}

				Log.d(TAG,"Proximity Notification Received - Notified API");


			}

		};

		// The path names the golfer from Common.getGolferID and the notification that was shown.
		request.execute(new String[] {"golfers/" + Common.getGolferID(this) + "/received_proximity_push/" + notificationID, "true", "put"});
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, Bundle extras) {
        notificationManager = (NotificationManager)
                this.getSystemService(NOTIFICATION_SERVICE);
        
        // Error and deletion notices pass null extras, so both survey values stay null and the
        // non-survey target is used.
        String surveyID = extras != null ? extras.getString("golfer_survey_id") : null;
		String surveyText = extras != null ? extras.getString("survey_text") : null;

		Log.d(TAG,"Payload: " + surveyID + " & " + surveyText);
        
        PendingIntent contentIntent = null;
        
        // When the NotificationsEnabled flag is false, a tap opens the main screen; otherwise
        // survey messages open SurveyDialogActivity and all others open the notifications list.
        if(ApplicationPS.getInstance().getBool("NotificationsEnabled", R.bool.notifications_enabled)){
        	if (extras != null && extras.getString("message", "").contains("Survey")){
        		Intent survey_intent = new Intent(this, SurveyDialogActivity.class);
        		survey_intent.putExtra("survey_id", Integer.parseInt(surveyID));
        		survey_intent.putExtra("survey_Q", surveyText);
        		// FLAG_UPDATE_CURRENT puts the newest survey id and text into an existing
        		// PendingIntent with request code 0, so a tap opens the latest survey.
        		contentIntent = PendingIntent.getActivity(this, 0, survey_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        	}else {
        		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GolferNotificationsActivity.class), 0);
        	}
        }else {
        	contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GolferMainActivity.class), 0);
        }        

        String notificationTitle = ApplicationPS.getInstance().getStringJ("ClientName", R.string.client_name);
        
        // An empty client name falls back to the course name, so the title is not left blank.
        if (notificationTitle.isEmpty()) {
            notificationTitle = ApplicationPS.getInstance().getStringJ("PacesetterCourseName", R.string.client_name);
        }

        // BigTextStyle shows the whole message when expanded, and auto-cancel removes the
        // notification once tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg))
                .setAutoCancel(true)
                .setContentText(msg);
        
        
        mBuilder.setContentIntent(contentIntent);        

        // Notify
        Notification note = mBuilder.build();
        
        // Set our sound and vibration defaults.
        note.defaults |= Notification.DEFAULT_SOUND;
        note.defaults |= Notification.DEFAULT_VIBRATE;
        
        // Set the light color for the notification, enable it, set the flashing rate.
        note.ledARGB = 0xFF57A147;
        note.ledOnMS = 300;
        note.ledOffMS = 1000;
        note.flags |= Notification.FLAG_SHOW_LIGHTS;        
   
        notificationManager.notify(NOTIFICATION_ID, note);
    }
    
    private Location getLastKnownLocation() {
    	mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    // Only enabled providers are asked; a provider with no cached fix is skipped.
	    List<String> providers = mLocationManager.getProviders(true);
	    Location bestLocation = null;
	    
	    for (String provider : providers) {
	    	Location l = mLocationManager.getLastKnownLocation(provider);

	        if (l == null) {
	        	continue;
	        }
	        
	        // Accuracy is a radius in metres, so the smaller value wins: a GPS fix at 10 m beats a
	        // network fix at 50 m. The method returns null when no enabled provider has a fix.
	        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
	        	bestLocation = l;
	        }
	    }
	    
	    return bestLocation;
    }
    
}
