/*
 * Runs background log capture for the diagnostic journal. On creation it starts an observer on the
 * journal directory, runs one capture task every 15 seconds on the single scheduler thread and
 * another on its own thread. scheduleReload queues delayed delivery tasks on that same scheduler.
 * onDestroy first schedules a delivery job five seconds out. It then uses the stopped flag, the
 * shared upload state and the running log process to halt everything.
 */
package com.norvovex.loader.diagnostics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.norvovex.loader.code.BackgroundCaptureTask;
import com.norvovex.loader.code.DiagnosticDeliveryTask;
import com.norvovex.loader.code.DiagnosticStore;
import com.norvovex.loader.code.DiagnosticsUploader;
import com.norvovex.loader.code.EventsFileObserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class DiagnosticService extends Service {

    /**
     * Matches lines such as "  12.5  100  200 W MyTag: text", giving groups 12.5, 100, 200, W,
     * MyTag and text. The tag is non-greedy, so it ends at the first ": ".
     */
    public static final Pattern LOG_LINE_PATTERN = Pattern.compile(
            "^\\s*([0-9]+\\.[0-9]+)\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEF])\\s+(.+?):\\s(.*)$");
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final DiagnosticsUploader uploadState = new DiagnosticsUploader();
    public EventsFileObserver logWatcher;
    public volatile boolean stopped;
    public volatile Process logProcess;
    public boolean reloadScheduled;
    public int retryCount;
    public long nextReloadTime;

    @Override
    public IBinder onBind(Intent i) { return new Binder(); }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            DiagnosticStore store = Diagnostics.requireJournal(this);
            logWatcher = new EventsFileObserver(this, store.directory);
            logWatcher.startWatching();
            scheduler.scheduleWithFixedDelay(new BackgroundCaptureTask(this, store, 0), 0, 15, TimeUnit.SECONDS);
            new Thread(new BackgroundCaptureTask(this, store, 1), "Kuro app log capture").start();
        } catch (IOException e) {
            Log.e("KuroDiagnostics", "Could not start diagnostic capture", e);
        }
    }

    @Override
    public synchronized void onDestroy() {
        Diagnostics.scheduleUpload(this, 5000);
        stopped = true;
        // Disconnecting the open connection interrupts an upload that is blocked in network I/O,
        // rather than waiting for it to notice the flag.
        uploadState.cancelled = true; HttpURLConnection connection = uploadState.connection; if (connection != null) connection.disconnect(); if (logWatcher != null) logWatcher.stopWatching();
        if (logProcess != null) logProcess.destroy();
        scheduler.shutdownNow();
        super.onDestroy();
    }

    public synchronized void scheduleReload() {
        // Both this method and onDestroy are synchronized. So once stopped is set, nothing is
        // scheduled on the executor after shutdownNow. While the flag is set, at most one reload
        // is queued.
        if (reloadScheduled || stopped) return;
        reloadScheduled = true;
        // The wait is at least 1.5 s. If nextReloadTime is 10 s away the task waits 10 s. If that
        // time has already passed, it waits 1500 ms.
        long delay = Math.max(1500, nextReloadTime - SystemClock.elapsedRealtime());
        scheduler.schedule(new DiagnosticDeliveryTask(this, 1), delay, TimeUnit.MILLISECONDS);
    }

}
