/*
 * Robolectric tests of door access through the mobile keys library. setUp clears the static
 * instance fields of HIDMobileAccess and MobileKeysApi, so each test starts unprovisioned. Each
 * test starts the home activity, signed in or not, and takes the library's reader controller to
 * imitate nearby readers. It then clicks the view labelled "Unlock Door" and reads the outcome
 * from the vibrator, the latest toast and a registered reader listener.
 */
package com.tordeno.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.tordeno.android.AppTestSupport;
import com.tordeno.android.golfer.GolferMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J32: the phone is provisioned with the member's invitation code, and the side menu's Unlock Door opens the nearest door. */
@RunWith(RobolectricTestRunner.class)
public class HidMobileAccessTest {
    private static final String NOT_NEAR = "Sorry, it doesn't seem like you are near a supported door.";
    /**
     * The double space is part of the expected toast text.
     */
    private static final String BLUETOOTH_OFF = "It seems like you have Bluetooth disabled.  Please enable Bluetooth and try again.";

    private final Application app = RuntimeEnvironment.getApplication();
    private GolferMainActivity home;

    @Before
    public void setUp() throws Exception {
        // Without clearing these singletons, provisioning and seen readers from one test would
        // carry into the next.
        for (Class<?> singleton : new Class<?>[] {HIDMobileAccess.class, MobileKeysApi.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppTestSupport.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ReaderConnectionController startHome() {
        // The settle lets the provisioning that starts with home finish before the controller is
        // taken.
        home = Robolectric.buildActivity(GolferMainActivity.class).setup().get();
        AppTestSupport.settle();
        return MobileKeysApi.getInstance().getReaderConnectionController();
    }

    private ReaderConnectionController provisionedHome() {
        AppTestSupport.signIn();
        return startHome();
    }

    private void unlock() {
        find(home.getWindow().getDecorView()).performClick();
        AppTestSupport.settle();
    }

    /**
     * Depth-first search for the first TextView whose trimmed text is "Unlock Door"; it returns
     * null if there is none, and unlock would then fail on the click.
     */
    private static View find(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals("Unlock Door")) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Length of the latest vibration in ms; 0 means none happened.
     */
    private long vibration() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void signedInMemberIsProvisionedWhenHomeStarts() {
        provisionedHome();
        assertTrue(MobileKeysApi.getInstance().getMobileKeys().isEndpointSetupComplete());
        assertEquals(1, MobileKeysApi.getInstance().getMobileKeys().listMobileKeys().size());
    }

    @Test
    public void unlockDoorOpensTheClosestReader() {
        ReaderConnectionController controller = provisionedHome();
        final List<String> opened = new ArrayList<>();
        // The listener records each reader name on opening and each status on closing or failure,
        // so the list shows both which reader opened and how it ended.
        new ReaderConnectionCallback(app).registerReceiver(new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                opened.add(reader.getName());
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                opened.add(openingResult.getOpeningStatus().name());
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                opened.add(openingStatus.name());
            }
        });
        // Of the two readers, the one given -50 rather than -80 is the one expected to open.
        controller.readerSeen(new Reader("Cart barn", -80));
        controller.readerSeen(new Reader("Clubhouse door", -50));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        unlock();

        // A successful opening vibrates for 300 ms and shows no toast.
        assertEquals(300, vibration());
        assertEquals("[Clubhouse door, SUCCESS]", opened.toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockWithKeysTellsWhatIsMissing() {
        ReaderConnectionController controller = provisionedHome();
        // Bluetooth is off by default, so that is the first reason reported.
        unlock();
        assertEquals(BLUETOOTH_OFF, ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on but no reader seen, the not-near message appears and there is no
        // vibration.
        unlock();
        assertEquals(NOT_NEAR, ShadowToast.getTextOfLatestToast());
        assertEquals(0, vibration());
    }

    @Test
    public void withoutInvitationCodeNoDoorAccessStartsAndUnlockUpdatesAndGivesTips() {
        // This second member is expected to have no invitation code, so the library stays
        // uninitialized at home start.
        AppTestSupport.signIn("second@club.test", "secret2");
        startHome();
        assertFalse(MobileKeysApi.getInstance().isInitialized());
        unlock();
        // Pressing Unlock Door initializes the library anyway, without a key, and shows numbered
        // tips.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1. Do you have an internet connection?"));
        assertTrue(MobileKeysApi.getInstance().isInitialized());
        assertEquals(0, MobileKeysApi.getInstance().getMobileKeys().listMobileKeys().size());
    }
}
