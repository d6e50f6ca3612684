/*
 * Checks that side-menu entries for a phone call, a map point and a street address leave the app
 * with the right intents, and that a call waits for the phone permission. Each tap clicks the menu
 * text found through AreaAMainScreenTest.text and takes the next started activity from the
 * Robolectric shadow. That call removes the intent from the shadow's queue, so each successive tap
 * reads only its own intent.
 */
package com.tordeno.android.golfer;

import static com.tordeno.android.golfer.AreaAMainScreenTest.openMember;
import static com.tordeno.android.golfer.AreaAMainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tordeno.android.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Menu actions call, map and mapaddress hand off to the dialer and to maps (job J29). */
@RunWith(RobolectricTestRunner.class)
public class AreaAMenuHandOffTest {

    @Before
    public void setUp() {
        // Starts the club server that serves the config these menu entries come from.
        AppTestSupport.startServer();
    }

    /**
     * Returns null when the tap started nothing, such as while a permission request is pending.
     */
    static Intent tap(GolferMainActivity main, String title) {
        text(main, title).performClick();
        AppTestSupport.settle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void callMapAndAddressLeaveTheApp() {
        // Granting CALL_PHONE up front lets the call go out immediately.
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);

        Intent call = tap(main, "Call the Pro Shop");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234567", call.getDataString());

        Intent map = tap(main, "Directions");
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?daddr=32.9500,-96.8000", map.getDataString());

        Intent address = tap(main, "Find Us");
        assertEquals(Intent.ACTION_VIEW, address.getAction());
        // The address is URL-encoded into the query: spaces become + and the comma becomes %2C.
        assertEquals("http://maps.google.com/maps?daddr=100+Main+St%2C+Dallas%2C+TX", address.getDataString());
    }

    /** Without the phone permission the call waits for the member's answer. */
    @Test
    public void callAsksForThePhonePermissionFirst() {
        GolferMainActivity main = openMember(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent asked = tap(main, "Call the Pro Shop");
        // Allows for no intent at all; the only requirement is that no call went out before the
        // member answered.
        assertNotEquals(Intent.ACTION_CALL, asked == null ? null : asked.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request uses the code the screen expects back in onRequestPermissionsResult, and
        // asks for CALL_PHONE first.
        assertEquals(1003, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // Grants the permission in the shadow too, so any later permission check agrees with the
        // result delivered below.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(1003, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The waiting call goes out as soon as the grant arrives, with the same number as the
        // direct call.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234567", call.getDataString());
    }
}
