/*
 * Starts a BLE service subclass under Robolectric and checks three guards on creation: an
 * initialised Mobile Keys SDK, declared BLE support and the BLUETOOTH_SCAN permission. With all
 * three, the service creates a work thread and starts its session, passing itself as both context
 * and dependencies; on destroy it stops the session before the thread quits. Each test resets the
 * SDK singleton first so initialisation does not leak between tests.
 */
package app.lorvotor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** L6: a started service runs its BLE session on its own work thread, behind three guards. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * Static because Robolectric constructs the service, and concurrent because the work thread
     * appends to it.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();

    /** A library caller's service, with a session that records what it is given. */
    public static class DoorService extends AbstractBleService {
        @Override
        public BleSession createSession() {
            return new BleSession() {
                private BleServiceDependencies dependencies;

                @Override
                public void start(Context context, BleServiceDependencies dependencies) {
                    this.dependencies = dependencies;
                    // Compares the two references to show the service passes itself for both
                    // arguments.
                    log.add("start, context is the service: " + (context == dependencies));
                    dependencies.getWorkThread().post(() -> log.add("work on " + Thread.currentThread().getName()));
                }

                @Override
                public void stop() {
                    // Logs whether the work thread still accepts a post, proving stop() runs
                    // before the thread quits.
                    log.add("stop, work thread takes work: " + dependencies.getWorkThread().post(() -> { }));
                }
            };
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(new OpeningTrigger[0], 2).build();

    @Before
    public void setUp() throws Exception {
        log.clear();
        // Clears the SDK's private static singleton by reflection so each test starts with an
        // uninitialised SDK.
        Field instance = MobileKeysApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Initialises the SDK and reports BLE support; the scan permission is granted only when asked,
     * so that guard can be tested alone.
     */
    private void sdkAndBle(boolean permitted) {
        MobileKeysApi.getInstance().initialize(context, new ApiConfiguration.Builder().build(), scanConfiguration);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN");
        }
    }

    @Test
    public void sessionRunsOnTheWorkThreadAndStopsBeforeItQuits() throws Exception {
        sdkAndBle(true);
        ServiceController<DoorService> controller = Robolectric.buildService(DoorService.class).create();
        DoorService service = controller.get();
        WorkThread workThread = service.getWorkThread();
        // The session's post runs asynchronously on the work thread, so the test polls up to 2 s
        // for both entries.
        for (int i = 0; i < 200 && log.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals("start, context is the service: true", log.get(0));
        assertEquals("work on LooperThread", log.get(1));
        assertSame(scanConfiguration, service.getScanConfiguration());
        assertFalse(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        assertEquals("stop, work thread takes work: true", log.get(2));
        assertNull(service.getWorkThread());
        // Gives the work thread time to quit after destroy; a post to a quit thread returns false.
        Thread.sleep(50);
        assertFalse(workThread.post(() -> { }));
    }

    @Test
    public void uninitialisedSdkStopsTheService() {
        DoorService service = Robolectric.buildService(DoorService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Without an SDK instance no session ever starts, so the log stays empty.
        assertNull(service.getMobileKeys());
        assertTrue(log.isEmpty());
    }

    @Test
    public void noBleStopsTheService() {
        // The SDK is initialised but the BLE feature is never set, so the BLE guard stops the
        // service.
        MobileKeysApi.getInstance().initialize(context, new ApiConfiguration.Builder().build(), scanConfiguration);
        DoorService service = Robolectric.buildService(DoorService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(log.isEmpty());
    }

    @Test
    public void missingPermissionKeepsTheServiceRunningWithoutASession() {
        sdkAndBle(false);
        ServiceController<DoorService> controller = Robolectric.buildService(DoorService.class).create();
        // Unlike the other guards, a missing permission leaves the service running, but no work
        // thread or session is created, and destroy has no session to stop.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(controller.get().getWorkThread());
        controller.destroy();
        assertTrue(log.isEmpty());
    }
}
