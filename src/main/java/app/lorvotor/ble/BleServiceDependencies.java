package app.lorvotor.ble;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

/**
 * What a BleSession gets from the service running it.
 */
public interface BleServiceDependencies {
    ScanConfiguration getScanConfiguration();

    /** Null when the SDK is not usable. */
    MobileKeys getMobileKeys();

    WorkThread getWorkThread();
}
