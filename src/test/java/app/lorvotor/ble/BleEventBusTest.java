/*
 * Checks a process-wide event bus obtained from the application. Subscribers register per event
 * class, a post from any thread only queues the delivery on the main looper, and delivery happens
 * when the test idles that looper. Because the bus instance is shared between tests, each test
 * registers its own subscribers and the after-hook removes them again.
 */
package app.lorvotor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L3: payloads posted from any thread reach, on the main thread, only the subscribers of that event class. */
@RunWith(RobolectricTestRunner.class)
public class BleEventBusTest {
    private static class DoorEvent {}
    private static class BatteryEvent {}

    private final MainThreadEventBus bus = MainThreadEventBus.getInstance(RuntimeEnvironment.getApplication());
    private final List<String> doorLog = new ArrayList<>();
    private final List<String> batteryLog = new ArrayList<>();
    /**
     * Records the thread name with the payload so the test can prove delivery happened on the main
     * looper's thread.
     */
    private final MainThreadEventBus.Subscriber door = payload -> doorLog.add(payload + "@" + Thread.currentThread().getName());
    private final MainThreadEventBus.Subscriber battery = payload -> batteryLog.add(String.valueOf(payload));

    @After
    public void unregister() {
        bus.unregister(door, DoorEvent.class);
        bus.unregister(battery, BatteryEvent.class);
    }

    @Test
    public void postFromAWorkerIsDeliveredOnTheMainThreadToThatClassOnly() throws Exception {
        bus.register(door, DoorEvent.class);
        // Registering the same subscriber twice must not double delivery: the test expects exactly
        // one log entry.
        bus.register(door, DoorEvent.class);
        bus.register(battery, BatteryEvent.class);

        Thread worker = new Thread(() -> bus.post("opened", DoorEvent.class));
        worker.start();
        worker.join();
        // Nothing has arrived yet although the worker has finished, so the post only queued the
        // delivery on the main looper.
        assertTrue(doorLog.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, doorLog.size());
        assertEquals("opened@" + Looper.getMainLooper().getThread().getName(), doorLog.get(0));
        assertTrue(batteryLog.isEmpty());
    }

    @Test
    public void unregisteredSubscribersGetNothing() {
        bus.register(door, DoorEvent.class);
        bus.register(battery, BatteryEvent.class);
        bus.post("first", DoorEvent.class);
        // Unregistering after the post but before the looper idles means the queued "first" is
        // never seen, so registration is checked at delivery time, not at post time.
        bus.unregister(door, DoorEvent.class);
        bus.post("second", DoorEvent.class);
        bus.post("low", BatteryEvent.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(doorLog.isEmpty());
        assertEquals(1, batteryLog.size());
    }

    /** Subscribers that leave the bus from their own callback: each still gets the event, none is skipped. */
    @Test
    public void subscribersMayUnregisterInTheirCallback() {
        // An array lets each lambda reach its own reference so it can unregister itself; n is
        // copied because the loop variable is not effectively final.
        MainThreadEventBus.Subscriber[] once = new MainThreadEventBus.Subscriber[2];
        for (int i = 0; i < once.length; i++) {
            final int n = i;
            once[i] = payload -> {
                doorLog.add(n + ":" + payload);
                bus.unregister(once[n], DoorEvent.class);
            };
            bus.register(once[i], DoorEvent.class);
        }
        bus.post("opened", DoorEvent.class);
        shadowOf(Looper.getMainLooper()).idle();

        // Two entries show that the first subscriber leaving mid-dispatch does not cause the
        // second to be skipped.
        assertEquals(2, doorLog.size());
    }
}
