// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api.concurrency;

import android.os.Handler;
import android.os.HandlerThread;

public class LooperThread implements WorkThread {
    private final HandlerThread thread;
    private final Handler handler;

    private LooperThread() {
        thread = new HandlerThread("LooperThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static LooperThread createAndStart() {
        return new LooperThread();
    }

    @Override
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    /** Runs what is already queued, then ends the thread; later posts are dropped. */
    @Override
    public void quit() {
        thread.quitSafely();
    }
}
