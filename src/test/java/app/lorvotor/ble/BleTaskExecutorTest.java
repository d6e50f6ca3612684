/*
 * Drives the default task executor, which runs tasks one at a time on its own thread and hands
 * each result's deliver() to the callback executor given at construction. Plain tasks are accepted
 * even while a blocking one is pending, a blocking task is refused with SDK_BUSY while the
 * previous blocking task is unfinished, and executeWithBackoff retries executeBlocking after
 * delays a bounded number of times.
 */
package app.lorvotor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** L4: tasks one at a time in order, callbacks on the callback executor, one blocking task at a time, backoff. */
public class BleTaskExecutorTest {
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Holds gated tasks until the test counts it down, so a task can be kept unfinished on
     * purpose; the await gives up after 5 s.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    private Task task(final String name) {
        return () -> {
            log.add(name + "@" + Thread.currentThread().getName());
            // The result's deliver() logs its thread, showing where callbacks run.
            return new BooleanMigrationResult(true) {
                @Override
                public void deliver() {
                    log.add("callback " + name + "@" + Thread.currentThread().getName());
                }
            };
        };
    }

    private Task gated(final String name) {
        return () -> {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            log.add(name);
            // A null result means no callback entry is logged for gated tasks.
            return null;
        };
    }

    private void waitFor(int entries) throws InterruptedException {
        for (int i = 0; i < 500 && log.size() < entries; i++) {
            Thread.sleep(10);
        }
        assertEquals(entries, log.size());
    }

    @Test
    public void tasksRunInOrderOnOneThreadAndCallbacksGoToTheCallbackExecutor() throws Exception {
        TaskExecutor executor = new DefaultTaskExecutor(Executors.newSingleThreadExecutor(r -> new Thread(r, "callbacks")));
        executor.execute(task("a"));
        executor.executeBlocking(task("b"));
        executor.execute(task("c"));
        waitFor(6);

        // Runs and callbacks are on different threads and may interleave, so each group's order is
        // checked apart.
        List<String> runs = log.stream().filter(s -> !s.startsWith("callback")).collect(java.util.stream.Collectors.toList());
        assertEquals(Arrays.asList("a@SingleExecutorTaskRunner", "b@SingleExecutorTaskRunner", "c@SingleExecutorTaskRunner"), runs);
        List<String> callbacks = log.stream().filter(s -> s.startsWith("callback")).collect(java.util.stream.Collectors.toList());
        assertEquals(Arrays.asList("callback a@callbacks", "callback b@callbacks", "callback c@callbacks"), callbacks);
    }

    @Test
    public void blockingTaskIsRefusedWhileTheLastIsUnfinished() throws Exception {
        // With Runnable::run as callback executor, callbacks run inline on the runner thread.
        TaskExecutor executor = new DefaultTaskExecutor(Runnable::run);
        executor.executeBlocking(gated("first"));
        assertTrue(executor.isBusy());
        try {
            executor.executeBlocking(task("second"));
            fail("accepted while busy");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.SDK_BUSY, e.getCode());
        }
        // A plain task is accepted while the blocking one is pending and runs after it once the
        // gate opens, giving three entries: first, plain and its callback.
        executor.execute(task("plain"));
        gate.countDown();
        waitFor(3);
        assertFalse(executor.isBusy());

        // A blocking task that throws must still clear the busy state, or the next blocking
        // submission would be refused.
        executor.executeBlocking(() -> {
            throw new ApiException(InternalErrorCode.SDK_BUSY);
        });
        for (int i = 0; i < 500 && executor.isBusy(); i++) {
            Thread.sleep(10);
        }
        executor.executeBlocking(task("after a failed task"));
        waitFor(5);
    }

    @Test
    public void backoffWaitsForTheBlockingTaskThenRuns() throws Exception {
        TaskExecutor executor = new DefaultTaskExecutor(Runnable::run);
        executor.execute(gated("x"));
        // The retried task is logged after the blocking task and its callback, so it runs only
        // once that blocking work is done.
        executor.executeWithBackoff(task("retried"));
        executor.executeBlocking(task("blocking"));
        gate.countDown();
        waitFor(5);
        assertEquals(Arrays.asList("x", "blocking@SingleExecutorTaskRunner", "callback blocking@SingleExecutorTaskRunner",
                "retried@SingleExecutorTaskRunner", "callback retried@SingleExecutorTaskRunner"), log);
    }

    @Test
    public void backoffGivesUpAfterThePolicysAttempts() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        // Overrides executeBlocking to fail every time and count calls, showing backoff goes
        // through it.
        TaskExecutor alwaysBusy = new DefaultTaskExecutor(Runnable::run) {
            @Override
            public synchronized void executeBlocking(Task task) {
                attempts.incrementAndGet();
                throw new ApiException(InternalErrorCode.SDK_BUSY);
            }
        };
        alwaysBusy.executeWithBackoff(task("never"));
        for (int i = 0; i < 500 && attempts.get() < 5; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(1000); // longer than the next delay (800 ms) would be
        // Exactly five attempts and no run or callback: backoff stops after its last try.
        assertEquals(5, attempts.get());
        assertEquals(Collections.emptyList(), log);
    }
}
