// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;

/** Takes the listener for HCE sessions; the stand-in has no NFC, so no session ever opens and it is never called. */
public class HceConnectionCallback {
    public HceConnectionCallback(Context context) {
    }

    public void registerReceiver(HceConnectionListener listener) {
    }
}
