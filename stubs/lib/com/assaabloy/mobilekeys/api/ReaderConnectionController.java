// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanning and reader connections. No radio is driven: a reader is in range only once readerSeen() placed it (where a
 * real scan would report one) and while scanning. Openings are reported as ReaderConnectionCallback broadcasts.
 */
public class ReaderConnectionController {
    private static final String TAG = "ReaderConnectionCtrl";

    private final Context context;
    private final MobileKeys mobileKeys;
    private final ScanConfiguration scanConfiguration;
    private final List<Reader> readers = new ArrayList<>();
    private boolean scanning;

    ReaderConnectionController(Context context, MobileKeys mobileKeys, ScanConfiguration scanConfiguration) {
        this.context = context;
        this.mobileKeys = mobileKeys;
        this.scanConfiguration = scanConfiguration;
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public synchronized void startScanning() {
        scanning = BluetoothAdapter.getDefaultAdapter() != null;
        if (!scanning) {
            Log.w(TAG, "No Bluetooth adapter: not scanning");
        }
    }

    /** With no NFC in the stand-in no HCE session ever opens. */
    public synchronized void enableHce() {
    }

    /** A reader reported by the scan (tests place one here). */
    public synchronized void readerSeen(Reader reader) {
        readers.add(reader);
    }

    public synchronized List<Reader> readersInRange() {
        return scanning ? new ArrayList<>(readers) : new ArrayList<Reader>();
    }

    /** Opens a reader with this endpoint's key: "opened" then "closed", or "failed" with no key. */
    public void open(Reader reader, OpeningType openingType) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (mobileKeys.listMobileKeys().isEmpty()) {
            manager.sendBroadcast(event(ReaderConnectionCallback.EVENT_FAILED, reader, openingType)
                    .putExtra(ReaderConnectionCallback.EXTRA_STATUS, OpeningStatus.NO_KEY));
        } else {
            manager.sendBroadcast(event(ReaderConnectionCallback.EVENT_OPENED, reader, openingType));
            manager.sendBroadcast(event(ReaderConnectionCallback.EVENT_CLOSED, reader, openingType)
                    .putExtra(ReaderConnectionCallback.EXTRA_RESULT, new OpeningResult(OpeningStatus.SUCCESS)));
        }
    }

    private static Intent event(String event, Reader reader, OpeningType openingType) {
        return new Intent(ReaderConnectionCallback.ACTION).putExtra(ReaderConnectionCallback.EXTRA_EVENT, event)
                .putExtra(ReaderConnectionCallback.EXTRA_READER, reader).putExtra(ReaderConnectionCallback.EXTRA_TYPE, openingType);
    }
}
