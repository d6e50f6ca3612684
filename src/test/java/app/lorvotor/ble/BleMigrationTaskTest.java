/*
 * Runs migration tasks both through the task executor and directly. Each migration logs its name
 * before returning or throwing, and the callback logs the outcome, so the shared log shows the
 * order of calls and where a failure stopped the list.
 */
package app.lorvotor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** L5: migrations run in order; an ApiException stops them with a failure, else success, by callback or boolean. */
public class BleMigrationTaskTest {
    /**
     * Written from the executor's thread and read by the test thread, hence the concurrent list;
     * failure is volatile for the same reason.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final ApiException busy = new ApiException(InternalErrorCode.SDK_BUSY);
    private volatile MobileKeysException failure;

    private Migration migration(final String name, final boolean result) {
        return () -> {
            log.add(name);
            return result;
        };
    }

    private final Migration throwing = () -> {
        log.add("throwing");
        throw busy;
    };

    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            log.add("completed");
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            failure = e;
            log.add("failed");
        }
    };

    private void waitFor(int entries) throws InterruptedException {
        // Polls for up to 5 s (500 × 10 ms), then asserts the exact count.
        for (int i = 0; i < 500 && log.size() < entries; i++) {
            Thread.sleep(10);
        }
        assertEquals(entries, log.size());
    }

    @Test
    public void migrationsRunInOrderOnTheExecutorAndReportByCallback() throws Exception {
        new DefaultTaskExecutor(Runnable::run).executeBlocking(
                new MigrationTask(Arrays.asList(migration("one", true), migration("two", false), migration("three", true)), callback));
        waitFor(4);
        assertEquals(Arrays.asList("one", "two", "three", "completed"), log);
    }

    @Test
    public void apiExceptionStopsTheMigrationsWithAFailure() throws Exception {
        new DefaultTaskExecutor(Runnable::run).execute(
                new MigrationTask(Arrays.asList(migration("one", true), throwing, migration("never", true)), callback));
        waitFor(3);
        assertEquals(Arrays.asList("one", "throwing", "failed"), log);
        // The callback gets a MobileKeysException whose cause is the very ApiException the
        // migration threw.
        assertSame(busy, failure.getCause());
    }

    @Test
    public void withoutCallbackTheResultIsABoolean() {
        // Without a callback, run() returns its result in the calling thread; a migration
        // returning false still counts as success, while a thrown ApiException stops the list
        // before "never".
        assertTrue(new MigrationTask(Arrays.asList(migration("one", false))).run().isSuccessful());
        assertFalse(new MigrationTask(Arrays.asList(throwing, migration("never", true))).run().isSuccessful());
        assertEquals(Arrays.asList("one", "throwing"), log);
    }
}
