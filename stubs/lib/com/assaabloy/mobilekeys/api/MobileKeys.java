// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoint (this phone) and its keys, kept in the stand-in's own preferences so that a set-up endpoint stays set
 * up on the next start. Each operation runs in order on the main looper and answers through its callback there.
 * With no provisioning server, a non-blank invitation code provisions one key named after it.
 */
public class MobileKeys {
    private static final String PREFS = "mobilekeys-standin";
    private static final String KEY = "key";

    private final SharedPreferences store;
    private final Handler handler = new Handler(Looper.getMainLooper());

    MobileKeys(Context context) {
        store = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void applicationStartup(MobileKeysCallback callback) {
        answer(callback, null);
    }

    public boolean isEndpointSetupComplete() {
        return store.contains(KEY);
    }

    public void endpointSetup(final MobileKeysCallback callback, final String invitationCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (invitationCode == null || invitationCode.trim().isEmpty()) {
                    callback.handleMobileKeysTransactionFailed(new MobileKeysException("No invitation code", null));
                } else {
                    store.edit().putString(KEY, "key-" + invitationCode.trim()).commit();
                    callback.handleMobileKeysTransactionCompleted();
                }
            }
        });
    }

    public void endpointUpdate(MobileKeysCallback callback) {
        answer(callback, "Endpoint is not set up");
    }

    /** The keys this endpoint holds: empty until an endpoint setup succeeded. */
    public List<String> listMobileKeys() {
        List<String> keys = new ArrayList<>();
        if (store.contains(KEY)) {
            keys.add(store.getString(KEY, null));
        }
        return keys;
    }

    // Answers on the main looper: completed, or failed with failure when that is given and no endpoint is set up.
    private void answer(final MobileKeysCallback callback, final String failure) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null && !isEndpointSetupComplete()) {
                    callback.handleMobileKeysTransactionFailed(new MobileKeysException(failure, null));
                } else {
                    callback.handleMobileKeysTransactionCompleted();
                }
            }
        });
    }
}
