package app.lorvotor.ble;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task on the scheduler thread and hands its result to the callback executor. It counts as finished once the
 * task returned or threw, before the callback runs, so a callback may submit the next blocking task.
 */
class TaskWrapper implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TaskWrapper.class);

    private final Task task;
    private final Executor callbackExecutor;
    private volatile boolean finished;

    TaskWrapper(Task task, Executor callbackExecutor) {
        this.task = task;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void run() {
        final MigrationResult result;
        try {
            result = task.run();
        } catch (RuntimeException e) {
            logger.error("Task {} failed", task.getClass().getSimpleName(), e);
            return;
        } finally {
            finished = true;
        }
        if (result != null) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    result.deliver();
                }
            });
        }
    }

    boolean isFinished() {
        return finished;
    }
}
