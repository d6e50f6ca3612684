package app.lorvotor.ble;

import android.content.Context;

/**
 * A BLE session run by AbstractBleService: started from onCreate once its work thread runs, stopped from onDestroy
 * before that thread quits.
 */
public interface BleSession {
    void start(Context context, BleServiceDependencies dependencies);

    void stop();
}
