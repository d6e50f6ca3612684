package app.lorvotor.ble;

/**
 * One data migration; false means it failed but the others may still run, an ApiException stops them.
 */
public interface Migration {
    boolean migrate();
}
