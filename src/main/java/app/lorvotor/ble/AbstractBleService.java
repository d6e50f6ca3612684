/*
 * Runs as a started Android service that hosts one BLE session for the Mobile Keys SDK and also
 * acts as that session's dependency provider. onCreate checks SDK initialization, BLE hardware and
 * BLE permission in that order. It starts a work thread and then the session only when all three
 * pass. onDestroy stops the session before quitting the thread. The scan configuration and mobile
 * keys given to the session are read from the SDK singleton on each call.
 */
package app.lorvotor.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.concurrency.LooperThread;
import com.assaabloy.mobilekeys.api.concurrency.WorkThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBleService extends Service implements BleServiceDependencies {
    private static final Logger logger = LoggerFactory.getLogger(AbstractBleService.class);

    private WorkThread workThread;
    private BleSession session;

    @Override
    public ScanConfiguration getScanConfiguration() {
        return getReaderConnectionController().getScanConfiguration();
    }

    @Override
    public MobileKeys getMobileKeys() {
        // Returns null instead of throwing when the SDK singleton raises IllegalStateException, so
        // callers must handle null.
        MobileKeys mobileKeys = null;
        try {
            mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
        } catch (IllegalStateException e) {
            logger.error("getMobileKeysApi()", e);
        }
        return mobileKeys;
    }

    /**
     * Gets the {@link ReaderConnectionController}
     *
     * @return the ReaderConnectionController.
     */
    public ReaderConnectionController getReaderConnectionController() {
        return MobileKeysApi.getInstance().getReaderConnectionController();
    }

    /**
     * Public and non-final, so a subclass can supply a different session.
     */
    public BleSession createSession() {
        return new ChannelSession(new FragmentCodec());
    }

    @Override
    public WorkThread getWorkThread() {
        // Null unless onCreate passed every check, and null again after onDestroy.
        return workThread;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.error("Binding to this service is disallowed");
        // Returning null refuses every bind, so the service works only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("Service created");

        if (!MobileKeysApi.getInstance().isInitialized()) {
            logger.warn("Mobile Keys SDK not initialized. Bluetooth LE service unable to operate and is shutting down");
            stopSelf();
        } else if (!BleSupportHelper.supportsBle(this)) {
            logger.warn("No bluetooth LE detected, stopping BLE service");
            stopSelf();
        } else if (!BleSupportHelper.hasBlePermission(this)) {
            // The service keeps running in this case, but with no work thread or session.
            logger.warn("Bluetooth LE permission denied, starting service without initiating BLE");
        } else {
            // The work thread is set before the session starts, so getWorkThread already returns
            // it when the session is given this service as its dependencies.
            workThread = LooperThread.createAndStart();
            session = createSession();
            session.start(this, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("Service destroyed");

        // The null checks cover the paths where onCreate stopped early or skipped setup.
        if (session != null) {
            session.stop();
        }
        session = null;
        if (workThread != null) {
            workThread.quit();
        }
        workThread = null;
    }
}
