package app.lorvotor.ble;

public interface MigrationResult {
    boolean isSuccessful();

    /** Reports the outcome to whoever asked; run on the callback executor when the task ran on a TaskExecutor. */
    void deliver();
}
