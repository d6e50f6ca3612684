/*
 * Runs a list of migrations in order and returns one result. A migration that returns false is
 * only logged, and the rest still run. An ApiException stops the loop at once and returns a failed
 * result. The result wraps the callback when one was given; otherwise it is a plain boolean.
 */
package app.lorvotor.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationTask implements Task {
    private static final Logger logger = LoggerFactory.getLogger(MigrationTask.class);

    private final List<Migration> migrations;
    private MobileKeysCallback callback;

    public MigrationTask(List<Migration> migrations) {
        this.migrations = migrations;
        this.callback = null;
    }

    public MigrationTask(List<Migration> migrations, MobileKeysCallback callback) {
        this.migrations = migrations;
        this.callback = callback;
    }

    @Override
    public MigrationResult run() {
        // An empty list runs nothing and returns the same result as a fully completed run.
        logger.debug("{} tasks to run", migrations.size());

        for (final Migration migration : migrations) {
            logger.debug("Running migration: {}", migration.getClass());
            try {
                boolean migrationSuccessful = migration.migrate();

                if (!migrationSuccessful) {
                    logger.error("Migration {} FAILED", migration.getClass());
                }
            } catch (ApiException e) {
                logger.error("Migration {} FAILED", migration.getClass(), e);
                return callback != null ? new CallbackMigrationResult(callback, e) : new BooleanMigrationResult(false);
            }
        }
        return callback != null ? new CallbackMigrationResult(callback) : new BooleanMigrationResult(true);
    }
}
