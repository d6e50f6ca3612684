// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls ("LorvoTor" method names as the app calls them). A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

import java.io.Serializable;

public class OpeningResult implements Serializable {
    private final OpeningType openingType;
    private final OpeningStatus openingStatus;

    public OpeningResult(OpeningType openingType, OpeningStatus openingStatus) {
        this.openingType = openingType;
        this.openingStatus = openingStatus;
    }

    public OpeningType getOpeningType() {
        return openingType;
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }
}
