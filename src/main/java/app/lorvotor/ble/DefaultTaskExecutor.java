/*
 * Runs tasks one at a time on a single named scheduler thread, in submission order, and wraps each
 * in a TaskWrapper with the callback executor. Only executeBlocking records the current task. So
 * isBusy reflects blocking tasks alone, and plain or backoff tasks never make the executor busy.
 */
package app.lorvotor.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskExecutor implements TaskExecutor {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTaskExecutor.class);

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new SingleExecutorThreadFactory());
    private final Executor callbackExecutor;

    private TaskWrapper currentTask;

    public DefaultTaskExecutor(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public synchronized void execute(Task task) {
        logger.debug("Executing task: {}", task.getClass().getSimpleName());
        scheduler.execute(new TaskWrapper(task, callbackExecutor));
    }

    @Override
    public void executeWithBackoff(Task task) {
        logger.debug("Scheduling backoff task: {}", task.getClass().getSimpleName());
        // The backoff task is handed the same scheduler, and the retry task is handed this
        // executor.
        scheduler.execute(new BackoffTask(scheduler, new RetryTask(this, task),
                BackoffPolicy.defaultPolicy()));
    }

    @Override
    public synchronized void executeBlocking(Task task) {
        logger.debug("Executing blocking task: {}", task.getClass().getSimpleName());

        // Refuses with SDK_BUSY while the previous blocking task is unfinished; the check and the
        // assignment share the object lock.
        if (isBusy()) {
            throw new ApiException(InternalErrorCode.SDK_BUSY);
        }

        currentTask = new TaskWrapper(task, callbackExecutor);
        scheduler.execute(currentTask);
    }

    @Override
    public synchronized boolean isBusy() {
        return currentTask != null && !currentTask.isFinished();
    }

    public class SingleExecutorThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "SingleExecutorTaskRunner");
        }
    }
}
