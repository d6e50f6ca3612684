package app.lorvotor.ble;

/**
 * Work run by a TaskExecutor; its result is delivered on the executor's callback executor.
 */
public interface Task {
    MigrationResult run();
}
