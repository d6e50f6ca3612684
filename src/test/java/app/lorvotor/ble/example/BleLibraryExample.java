package app.lorvotor.ble.example;

import android.content.Context;

import app.lorvotor.ble.AddressRangeHelper;
import app.lorvotor.ble.DefaultTaskExecutor;
import app.lorvotor.ble.FragmentCodec;
import app.lorvotor.ble.MainThreadEventBus;
import app.lorvotor.ble.Migration;
import app.lorvotor.ble.MigrationTask;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.Collections;
import java.util.List;

/**
 * Example caller of the app.lorvotor.ble library: frames an APDU for the radio and reads it back, maps a record number
 * into the data address range, runs a migration off the main thread and hears its outcome on the main thread.
 */
public final class BleLibraryExample {

    /** What the example hears on the main thread. */
    public static class Outcome {
    }

    public static void run(Context context, MainThreadEventBus.Subscriber subscriber) {
        final MainThreadEventBus bus = MainThreadEventBus.getInstance(context);
        bus.register(subscriber, Outcome.class);

        // An APDU larger than one 23-byte MTU packet goes out as several frames and comes back whole.
        byte[] apdu = "SELECT DOOR KEY APPLICATION, PLEASE".getBytes();
        FragmentCodec codec = new FragmentCodec();
        byte[] received = null;
        for (byte[] frame : codec.encode(apdu)) {
            received = codec.decode(frame);
        }
        bus.post("frames decoded: " + new String(received), Outcome.class);

        // Record numbers map into 2048..65535.
        int address = new AddressRangeHelper().offsetFromBase(-1);
        bus.post("record -1 at address " + address, Outcome.class);

        // A migration runs on the executor's own thread; the callback posts its outcome to the main thread.
        List<Migration> migrations = Collections.<Migration>singletonList(new Migration() {
            @Override
            public boolean migrate() {
                return true;
            }
        });
        new DefaultTaskExecutor(Runnable::run).executeBlocking(new MigrationTask(migrations, new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                bus.post("migrated", Outcome.class);
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                bus.post("migration failed: " + e.getMessage(), Outcome.class);
            }
        }));
    }
}
