// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens on a twist of the phone (needs motion sensing); inert in the stand-in, which senses neither. */
public class TwistAndGoOpeningTrigger extends OpeningTrigger {
    public TwistAndGoOpeningTrigger(Context context) {
    }
}
