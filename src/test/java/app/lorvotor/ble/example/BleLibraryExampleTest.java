package app.lorvotor.ble.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.lorvotor.ble.MainThreadEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleLibraryExampleTest {

    @Test
    public void exampleHearsEachOutcomeOnTheMainThread() throws Exception {
        List<Object> heard = new ArrayList<>();
        MainThreadEventBus.Subscriber subscriber = heard::add;
        BleLibraryExample.run(RuntimeEnvironment.getApplication(), subscriber);
        for (int i = 0; i < 200 && heard.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        MainThreadEventBus.getInstance(RuntimeEnvironment.getApplication()).unregister(subscriber, BleLibraryExample.Outcome.class);
        assertEquals(Arrays.asList("frames decoded: SELECT DOOR KEY APPLICATION, PLEASE", "record -1 at address 65535", "migrated"), heard);
    }
}
