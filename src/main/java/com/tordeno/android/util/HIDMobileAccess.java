/*
 * Keeps one shared Mobile Keys API client for the app and drives it from startup through to
 * unlocking doors. getInstance creates the object and runs applicationStartup, which registers
 * reader and HCE listeners, initializes the API with a scan configuration and starts it. The
 * callbacks then chain. Startup completion either updates an existing endpoint or sets one up with
 * an invitation code. Setup completion triggers an update, and update completion starts Bluetooth
 * scanning and enables HCE. attemptUnlock later asks the closest-lock trigger to open a reader,
 * which reports back through onLockInRange. All steps share the context and mobileKeysApi fields.
 */
package com.tordeno.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.TwistAndGoOpeningTrigger;
import com.assaabloy.mobilekeys.api.hce.HceConnectionCallback;
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.mobilekeys.api.hce.HceConnectionListener;

/**
 * Singleton initializes Mobile Keys
 */
public class HIDMobileAccess implements MobileKeysApiFactory, HIDMobileAccessClosestLockTrigger.LockInRangeListener {
    private static final int LOCK_SERVICE_CODE = 2;

    private static HIDMobileAccess instance = null;

    private HceConnectionCallback hceConnectionCallback;
    private ReaderConnectionCallback readerConnectionCallback;
    private MobileKeysApi mobileKeysApi;
    private HIDMobileAccessClosestLockTrigger closestLockTrigger;
    /**
     * Every listener, toast, vibrator lookup and API call here uses this context. It is whatever
     * was passed on the first getInstance call that completed startup.
     */
    public Context context;
    private String TAG = "HIDMobileAccess";

    // Singleton class - use getInstance()
    protected HIDMobileAccess() {
        // The trigger is built here, before context is set, because getScanConfiguration adds it
        // to the trigger list during initialization. It gets this object as its
        // LockInRangeListener.
        closestLockTrigger = new HIDMobileAccessClosestLockTrigger(this);
    }

    /**
     * The instance is stored once startup has run. If initialization throws, nothing is stored and
     * the next call tries startup again.
     */
    public static HIDMobileAccess getInstance(Context context) {
        // Later contexts are ignored: getInstance(a) followed by getInstance(b) returns the same
        // object, still holding context a.
        if (instance == null) {
            HIDMobileAccess started = new HIDMobileAccess();
            started.context = context;
            started.applicationStartup();
            instance = started;
        }

        return instance;
    }

    /**
     * Order matters: initializeMobileKeysApi() sets mobileKeysApi, which getMobileKeys()
     * dereferences on the next line.
     */
    public void applicationStartup() {
        Log.d(TAG, "applicationStartup()");

        // Allow application to receive callbacks for lock status changes.
        readerConnectionCallback = new ReaderConnectionCallback(context);
        // Both receivers are created with the stored context, so context must be set before this
        // method runs; getInstance sets it first.
        readerConnectionCallback.registerReceiver(getReaderConnectionListener());

        hceConnectionCallback = new HceConnectionCallback(context);
        hceConnectionCallback.registerReceiver(getHceConnectionListener());

        // Init MobileKeys, we have encapsulated this into a factory.
        initializeMobileKeysApi();
        // Completion or failure is reported to the callback from getMobileKeysStartupCallback,
        // which continues the endpoint chain.
        getMobileKeys().applicationStartup(getMobileKeysStartupCallback());
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        Log.d(TAG, "getScanConfiguration()");
        // The triggers are tap, twist-and-go, then closestLockTrigger. This method is called from
        // initializeMobileKeysApi, so context and closestLockTrigger must already be set.
        ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(
                new OpeningTrigger[] { new TapOpeningTrigger(context), new TwistAndGoOpeningTrigger(context), closestLockTrigger }, LOCK_SERVICE_CODE).build();
        scanConfiguration.setScanMode(ScanMode.OPTIMIZE_PERFORMANCE);
        return scanConfiguration;
    }

    @Override
    public MobileKeys getMobileKeys() {
        // This throws NullPointerException if called before initializeMobileKeysApi has set
        // mobileKeysApi.
        return mobileKeysApi.getMobileKeys();
    }

    private void initializeMobileKeysApi() {
        Log.d(TAG, "initializeMobileKeysApi()");
        ApiConfiguration apiConfiguration = new ApiConfiguration.Builder()
                .setApplicationId("YOUR_HID_APPLICATION_ID")
                .setApplicationDescription("Example Club App")
                .build();
        mobileKeysApi = MobileKeysApi.getInstance();
        // initialize takes this class's scan configuration, which later startScanning calls reuse.
        mobileKeysApi.initialize(context, apiConfiguration, getScanConfiguration());

        // The exception has no message. When it is thrown, applicationStartup stops before
        // getMobileKeys is reached.
        if (!mobileKeysApi.isInitialized())
            throw new IllegalStateException();
    }


    public MobileKeysCallback getMobileKeysStartupCallback() {
        return new MobileKeysCallback() {

            @Override
            public void handleMobileKeysTransactionCompleted() {
                try {
                    // An endpoint that is already set up only needs an update. Otherwise setup
                    // runs first and its callback performs the update, so both routes end in
                    // getEndpointUpdateCallback.
                    if (getMobileKeys().isEndpointSetupComplete()) {
                        // endpointUpdate() when endpoint is set up
                        Log.d(TAG, "isEndpointSetupComplete() = true, call endpointUpdate()");
                        getMobileKeys().endpointUpdate(getEndpointUpdateCallback());
                    } else {
                        // endpointSetup() when endpoint is NOT set up
                        Log.d(TAG, "isEndpointSetupComplete() = false, call endpointSetup()");
                        // Setup takes whatever SecurePreferences returns for hid_invitation_code.
                        // Any exception from reading it or from starting setup is caught below and
                        // only logged.
                        String code = new SecurePreferences(context, "secure-preferences",
                                "SECURE_PREFERENCES_KEY", true)
                                .getString("hid_invitation_code");
                        getMobileKeys().endpointSetup(getEndpointSetupCallback(), code);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Bad stuff happened in handleMobileKeysTransactionCompleted()", e);
                }
            }

            /**
             * Application failure callback.
             */
            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException mobileKeysException) {
                // A failed startup is only logged and nothing is retried here, so the chain stops
                // until updateEndpoint is called.
                Log.d(TAG, "Bad stuff happened, currently in handleMobileKeysTransactionFailed()", mobileKeysException);
            }
        };
    }

    /**
     * Callback for endpointSetup(); on success the endpoint is updated.
     */
    private MobileKeysCallback getEndpointSetupCallback() {
        return new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                Log.d(TAG, "In handleMobileKeysTransactionCompleted()");
                // On success, setup goes straight into endpointUpdate, using the same update
                // callback that startup and updateEndpoint use.
                getMobileKeys().endpointUpdate(getEndpointUpdateCallback());
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                Log.d(TAG, "Bad stuff happened, currently in handleMobileKeysTransactionFailed()", e);
            }
        };
    }

    private MobileKeysCallback getEndpointUpdateCallback() {
        return new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                // Start scanning and make sure that HCE is enabled.
                Log.d(TAG, "From getEndpointUpdateCallback(), call startScanning()");
                // This runs after every successful update, including those started by
                // updateEndpoint and attemptUnlock, so startScanning and enableHce can be called
                // more than once per instance.
                ReaderConnectionController readerConnectionController = MobileKeysApi.getInstance()
                        .getReaderConnectionController();

                // Start scanning for Bluetooth ReaderConnections, use the existing scanConfiguration.
                readerConnectionController.startScanning();

                // Enable HCE reader connection
                readerConnectionController.enableHce();
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                // Failure is logged without the exception, and scanning is not started.
                Log.d(TAG, "handleMobileKeysTransactionFailed()");
            }
        };
    }

    private ReaderConnectionListener getReaderConnectionListener() {
        return new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                // An opened reader connection vibrates the device for 300 milliseconds; closed and
                // failed connections are only logged.
                Log.d(TAG,"onReaderConnectionOpened");
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                Log.d(TAG,"onReaderConnectionClosed");
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                Log.d(TAG,"onReaderConnectionFailed");
            }
        };
    }

    private HceConnectionListener getHceConnectionListener() {
        return new HceConnectionListener() {
            @Override
            public void onHceSessionOpened() {
                // An opened HCE session gets the same 300 millisecond vibration; info and close
                // events are only logged.
                Log.d(TAG,"onHceSessionOpened");
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
            }

            @Override
            public void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType hceConnectionInfoType) {
                Log.d(TAG,"onHceSessionInfo:"+hceConnectionInfoType);
            }

            @Override
            public void onHceSessionClosed(int reason) {
                Log.d(TAG,"onHceSessionClosed");
            }

        };
    }

    @Override
    public ReaderConnectionController getReaderConnectionController() {
        // Like getMobileKeys, this needs mobileKeysApi to be initialized first.
        return mobileKeysApi.getReaderConnectionController();
    }

    /**
     * Updates the customer's locks.
     */
    public void updateEndpoint() {
        Log.i(TAG, "In updateEndpoint()");
        // This uses the update callback, so a successful update also restarts scanning and enables
        // HCE.
        getMobileKeys().endpointUpdate(getEndpointUpdateCallback());
    }

    /**
     * Attempts to open the closest lock.  Checks that a mobile key is
     * present and that Bluetooth is enabled before opening the closest reader.
     */
    public void attemptUnlock() {
        MobileKeys mobileKeys = getMobileKeys();
        try {
            // With at least one key stored, the Bluetooth state decides the outcome. With none, an
            // endpoint update is requested and the user sees troubleshooting steps.
            if (mobileKeys.listMobileKeys().size() > 0) {
                // Check bluetooth and NFC adapters.
                boolean hasBluetooth = false;
                // getDefaultAdapter returns null on devices without Bluetooth, and that case is
                // treated the same as Bluetooth being off.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        hasBluetooth = true;
                    }
                }

                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter != null) {
                    if (nfcAdapter.isEnabled()) {
                        // NFC state is not used yet.
                    }
                }

                if (hasBluetooth) {
                    closestLockTrigger.openClosestReader();
                } else {
                    Toast toast = Toast.makeText(context, "It seems like you have Bluetooth disabled.  Please enable Bluetooth and try again.", Toast.LENGTH_LONG);
                    // Every toast in this class uses top-centre gravity with a 50-pixel vertical
                    // offset.
                    toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 50);
                    toast.show();
                }
            } else {
                updateEndpoint();
                Toast toast = Toast.makeText(context, "1. Do you have an internet connection?\n" +
                                                            "2. Close and re-open the app.\n" +
                                                            "3. Be sure Bluetooth and location services are enabled.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 50);
                toast.show();
            }

        } catch (SecurityException e) {
            // A SecurityException gets the same Bluetooth-disabled message as the adapter check.
            // Any other exception, including one from listMobileKeys, gets the generic message.
            Toast toast = Toast.makeText(context, "It seems like you have Bluetooth disabled.  Please enable Bluetooth and try again.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 50);
            toast.show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(context, "Sorry, something went wrong.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 50);
            toast.show();
        }
    }

    /**
     * Called by the closestLockTrigger.
     * @param lockInRange
     */
    @Override
    public void onLockInRange(boolean lockInRange) {
        // Only the out-of-range case shows a message; when a lock is in range nothing happens
        // here.
        if (!lockInRange) {
            Toast toast = Toast.makeText(context, "Sorry, it doesn't seem like you are near a supported door.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 50);
            toast.show();
        }
    }
}
