// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

import java.util.List;

/** A way of opening a door; subclasses see the readers in range and ask the SDK to open one. */
public abstract class OpeningTrigger {
    protected OpeningTrigger() {
    }

    protected List<Reader> readersInRange() {
        return MobileKeysApi.getInstance().getReaderConnectionController().readersInRange();
    }

    protected void openReader(Reader reader, OpeningType openingType) {
        MobileKeysApi.getInstance().getReaderConnectionController().open(reader, openingType);
    }
}
