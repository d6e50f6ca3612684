package app.lorvotor.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * One offer of a task to the executor as its blocking task.
 */
class RetryTask {
    private final TaskExecutor executor;
    private final Task task;

    RetryTask(TaskExecutor executor, Task task) {
        this.executor = executor;
        this.task = task;
    }

    /** True once the executor took the task; false while it is busy. */
    boolean attempt() {
        try {
            executor.executeBlocking(task);
            return true;
        } catch (ApiException e) {
            if (e.getCode() != InternalErrorCode.SDK_BUSY) {
                throw e;
            }
            return false;
        }
    }
}
