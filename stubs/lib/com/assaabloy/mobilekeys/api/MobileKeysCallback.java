// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api;

/** Answer to one SDK operation, always delivered on the main thread. */
public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}
