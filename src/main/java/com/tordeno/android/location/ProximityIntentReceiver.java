/*
 * Handles the proximity broadcasts registered by PassiveLocationService, reading the entering flag
 * and the zone code from the extras and passing them to ApplicationPS as a region enter or exit.
 */
package com.tordeno.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public class ProximityIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "ProximityIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing flag defaults to false, so such a broadcast is handled as an exit.
        boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        String code = intent.getStringExtra("code");

        if (isEntering) {
            Log.i(TAG, "Entering region: "+ code);
            ApplicationPS.sharedInstance.didEnterRegion(code);
        } else {
            Log.i(TAG, "Leaving region: "+ code);
            ApplicationPS.sharedInstance.didExitRegion(code);
        }
    }
}
