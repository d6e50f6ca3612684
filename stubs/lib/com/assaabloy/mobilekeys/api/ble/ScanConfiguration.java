// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

public class ScanConfiguration {
    private final int lockServiceCode;

    private ScanConfiguration(int lockServiceCode) {
        this.lockServiceCode = lockServiceCode;
    }

    /** The stand-in drives no radio, so it has one scan mode only. */
    public void setScanMode(ScanMode scanMode) {
    }

    public int getLockServiceCode() {
        return lockServiceCode;
    }

    public static class Builder {
        private final int lockServiceCode;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            this.lockServiceCode = lockServiceCode;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(lockServiceCode);
        }
    }
}
