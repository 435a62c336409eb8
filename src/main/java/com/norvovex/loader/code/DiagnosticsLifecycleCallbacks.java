/*
 * Feeds activity lifecycle events into Diagnostics. Each create, resume, pause and destroy is
 * recorded, and an activity is added to observedContexts on create and on resume and removed on
 * destroy. Resume and pause also maintain the counter and heartbeat that StallWatchdog reads.
 */
package com.norvovex.loader.code;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.norvovex.loader.diagnostics.Diagnostics;

public final class DiagnosticsLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle saved) {
        Diagnostics.observedContexts.add(activity);
        Diagnostics.recordActivity(activity, "create");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Diagnostics.observedContexts.add(activity);
        Diagnostics.recordActivity(activity, "resume");
        // captureGeneration counts resumes minus pauses, floored at 0 on pause, so it is above
        // zero while some activity is resumed; StallWatchdog does not report at zero.
        Diagnostics.captureGeneration++;
        // Resetting the heartbeat on resume keeps time spent paused from counting as a stall.
        Diagnostics.startTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Diagnostics.recordActivity(activity, "pause");
        Diagnostics.captureGeneration = Math.max(0, Diagnostics.captureGeneration - 1);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Diagnostics.observedContexts.remove(activity);
        Diagnostics.recordActivity(activity, "destroy");
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
}
