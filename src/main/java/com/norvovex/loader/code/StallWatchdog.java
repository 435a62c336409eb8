/*
 * Polls every five seconds, comparing the heartbeat in Diagnostics.startTime against the uptime
 * clock. UptimeTicker refreshes that heartbeat each second, and lifecycle callbacks reset it on
 * resume. A stall is recorded at most once per heartbeat value, and it carries the main thread's
 * stack.
 */
package com.norvovex.loader.code;

import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;

import com.norvovex.loader.diagnostics.Diagnostics;

/** Reports the main thread when its heartbeat has not advanced for more than ten seconds. */
public final class StallWatchdog implements Runnable {

    @Override
    public void run() {
        long lastReported = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(5_000);
                long currentStart = Diagnostics.startTime;
                // Example: the heartbeat was last set at 100000 ms. The checks at 105000 and
                // 110000 pass on, because 10000 is not more than 10000, and the check at 115000
                // reports. Later checks skip until the heartbeat changes, because lastReported
                // then equals it.
                if (Diagnostics.captureGeneration <= 0 || currentStart == lastReported
                        || SystemClock.uptimeMillis() - currentStart <= 10_000
                        || Debug.isDebuggerConnected()) {
                    continue;
                }
                IllegalStateException stall = new IllegalStateException(
                        "Main thread has not responded for more than ten seconds");
                // The exception carries the main thread's current stack rather than this thread's,
                // so the record shows where the main thread is stuck.
                stall.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                Diagnostics.record("error", "main-thread.stall",
                        "Suspected foreground stall; not a confirmed Android ANR", stall);
                lastReported = currentStart;
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored before returning, so the interruption stays
                // visible to whoever owns this thread.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
