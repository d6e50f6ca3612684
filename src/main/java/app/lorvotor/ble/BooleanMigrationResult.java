package app.lorvotor.ble;

/**
 * The outcome for a caller with no callback, read with isSuccessful().
 */
class BooleanMigrationResult implements MigrationResult {
    private final boolean successful;

    BooleanMigrationResult(boolean successful) {
        this.successful = successful;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public void deliver() {
    }
}
