// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens on a tap of the phone on a reader (needs NFC/motion sensing); inert in the stand-in, which senses neither. */
public class TapOpeningTrigger extends OpeningTrigger {
    public TapOpeningTrigger(Context context) {
    }
}
