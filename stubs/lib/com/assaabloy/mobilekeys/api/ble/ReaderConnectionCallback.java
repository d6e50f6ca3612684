// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** Hands the SDK's reader-connection broadcasts to a listener, on the main thread. */
public class ReaderConnectionCallback {
    public static final String ACTION = "com.assaabloy.mobilekeys.api.READER_CONNECTION";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_READER = "reader";
    public static final String EXTRA_TYPE = "openingType";
    public static final String EXTRA_RESULT = "openingResult";
    public static final String EXTRA_STATUS = "openingStatus";
    public static final String EVENT_OPENED = "opened";
    public static final String EVENT_CLOSED = "closed";
    public static final String EVENT_FAILED = "failed";

    private final Context context;

    public ReaderConnectionCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerReceiver(final ReaderConnectionListener listener) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra(EXTRA_EVENT);
                Reader reader = (Reader) intent.getSerializableExtra(EXTRA_READER);
                OpeningType type = (OpeningType) intent.getSerializableExtra(EXTRA_TYPE);
                if (EVENT_OPENED.equals(event)) {
                    listener.onReaderConnectionOpened(reader, type);
                } else if (EVENT_CLOSED.equals(event)) {
                    listener.onReaderConnectionClosed(reader, (OpeningResult) intent.getSerializableExtra(EXTRA_RESULT));
                } else if (EVENT_FAILED.equals(event)) {
                    listener.onReaderConnectionFailed(reader, type, (OpeningStatus) intent.getSerializableExtra(EXTRA_STATUS));
                }
            }
        }, new IntentFilter(ACTION));
    }
}
