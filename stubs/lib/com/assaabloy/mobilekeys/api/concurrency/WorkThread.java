// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.concurrency;

/** A thread with a message queue on which the SDK's Bluetooth work runs. */
public interface WorkThread {
    boolean post(Runnable runnable);

    void quit();
}
