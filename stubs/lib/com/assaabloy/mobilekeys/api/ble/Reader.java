// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

import java.io.Serializable;

/** A door reader seen by the scan, with its signal strength (dBm: higher is closer). */
public class Reader implements Serializable {
    private final String name;
    private final int rssi;

    public Reader(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
