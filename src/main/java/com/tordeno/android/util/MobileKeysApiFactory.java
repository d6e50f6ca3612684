/*
 * Declares the three accessors that HIDMobileAccess implements to hand out the Mobile Keys client,
 * its scan configuration and its reader connection controller.
 */
package com.tordeno.android.util;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

public interface MobileKeysApiFactory {
    public MobileKeys getMobileKeys();
    public ScanConfiguration getScanConfiguration();
    public ReaderConnectionController getReaderConnectionController();
}
