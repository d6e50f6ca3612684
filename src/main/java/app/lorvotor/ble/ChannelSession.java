/*
 * Starts a BLE session by posting the channel opening to the service's work thread. There it
 * checks, in order, that the session is still running, that the Mobile Keys SDK is present and
 * that Bluetooth is enabled, and only then sets the codec's MTU. stop() clears the shared
 * dependencies field, so a stop that lands before the posted work runs turns it into a logged
 * no-op.
 */
package app.lorvotor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default session: opens its channel on the service's work thread, framing APDUs with the codec. With no usable
 * SDK or no enabled Bluetooth adapter it logs and stays idle.
 */
public class ChannelSession implements BleSession {
    private static final Logger logger = LoggerFactory.getLogger(ChannelSession.class);

    private final FragmentCodec codec;
    /**
     * Volatile because open() reads it on the work thread after start() or stop() wrote it on
     * another thread; null means stopped.
     */
    private volatile BleServiceDependencies dependencies;

    public ChannelSession(FragmentCodec codec) {
        this.codec = codec;
    }

    @Override
    public void start(Context context, BleServiceDependencies dependencies) {
        this.dependencies = dependencies;
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        dependencies.getWorkThread().post(new Runnable() {
            @Override
            public void run() {
                open(manager);
            }
        });
    }

    private void open(BluetoothManager manager) {
        // Read once, so all three checks and the log use the same snapshot even if stop() runs
        // meanwhile.
        BleServiceDependencies deps = dependencies;
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (deps == null) {
            logger.debug("Session stopped before its channel opened");
        } else if (deps.getMobileKeys() == null) {
            logger.warn("Mobile Keys not available, session stays idle");
        } else if (adapter == null || !adapter.isEnabled()) {
            logger.warn("Bluetooth off, session stays idle");
        } else {
            codec.setMtu(ApduFragmenter.DEFAULT_MTU);
            logger.info("Channel open, lock service code {}", deps.getScanConfiguration().getLockServiceCode());
        }
    }

    @Override
    public void stop() {
        dependencies = null;
    }
}
