package com.tordeno.android.util;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * Opening trigger driven by HIDMobileAccess.attemptUnlock(): opens the reader in range with the strongest signal and
 * tells the listener whether there was one.
 */
public class HIDMobileAccessClosestLockTrigger extends OpeningTrigger {

    public interface LockInRangeListener {
        void onLockInRange(boolean lockInRange);
    }

    private final LockInRangeListener listener;

    public HIDMobileAccessClosestLockTrigger(LockInRangeListener listener) {
        this.listener = listener;
    }

    public void openClosestReader() {
        Reader closest = null;
        for (Reader reader : readersInRange()) {
            if (closest == null || reader.getRssi() > closest.getRssi()) {
                closest = reader;
            }
        }
        if (closest != null) {
            openReader(closest, OpeningType.APPLICATION_SPECIFIC);
        }
        listener.onLockInRange(closest != null);
    }
}
