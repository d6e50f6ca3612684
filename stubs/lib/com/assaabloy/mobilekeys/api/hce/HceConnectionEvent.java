// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.hce;

public class HceConnectionEvent {
    /** What an HCE session reports; the stand-in opens none, so it names no kind. */
    public enum HceConnectionInfoType {
    }
}
