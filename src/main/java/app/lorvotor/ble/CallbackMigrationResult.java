/*
 * Carries a migration outcome to a MobileKeysCallback: a null exception means success, so
 * deliver() reports completion, otherwise it reports failure with the ApiException as the cause.
 */
package app.lorvotor.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * The outcome handed to a MobileKeysCallback: completed, or failed with the ApiException wrapped.
 */
class CallbackMigrationResult implements MigrationResult {
    private final MobileKeysCallback callback;
    private final ApiException exception;

    /**
     * The one-argument form is the success case, since the exception stays null.
     */
    CallbackMigrationResult(MobileKeysCallback callback) {
        this(callback, null);
    }

    CallbackMigrationResult(MobileKeysCallback callback, ApiException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public void deliver() {
        if (exception == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            // The message names the ApiException's code, and the exception itself is kept as the
            // cause.
            callback.handleMobileKeysTransactionFailed(new MobileKeysException("Migration failed: " + exception.getCode(), exception));
        }
    }
}
