// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls ("LorvoTor" method names as the app calls them). A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

public class ScanConfiguration {
    private final OpeningTrigger[] openingTriggers;
    private final int lockServiceCode;
    private ScanMode scanMode = ScanMode.OPTIMIZE_PERFORMANCE;

    private ScanConfiguration(OpeningTrigger[] openingTriggers, int lockServiceCode) {
        this.openingTriggers = openingTriggers;
        this.lockServiceCode = lockServiceCode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public OpeningTrigger[] getOpeningTriggers() {
        return openingTriggers;
    }

    public int getLockServiceCode() {
        return lockServiceCode;
    }

    public static class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int lockServiceCode;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(openingTriggers, lockServiceCode);
        }
    }
}
