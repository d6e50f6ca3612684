package app.lorvotor.ble;

public interface TaskExecutor {
    void execute(Task task);

    /** Keeps offering the task as the blocking task, with growing delays, until it is accepted or the policy gives up. */
    void executeWithBackoff(Task task);

    /** Throws ApiException(SDK_BUSY) while the last blocking task is unfinished. */
    void executeBlocking(Task task);

    boolean isBusy();
}
