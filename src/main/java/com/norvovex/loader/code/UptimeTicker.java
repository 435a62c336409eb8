/*
 * Refreshes the heartbeat in Diagnostics.startTime and reposts itself one second later on the same
 * Handler, so the value stops advancing while that Handler's thread is blocked.
 */
package com.norvovex.loader.code;

import android.os.Handler;
import android.os.SystemClock;

import com.norvovex.loader.diagnostics.Diagnostics;

public final class UptimeTicker implements Runnable {
    public final Handler handler;

    public UptimeTicker(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Diagnostics.startTime = SystemClock.uptimeMillis();
        handler.postDelayed(this, 1000);
    }
}
