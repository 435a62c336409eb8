/*
 * Runs diagnostic delivery as a scheduled job, handing it to a delivery task on a new thread
 * together with a fresh upload state. A stop request sets that state's cancelled flag and
 * disconnects any open connection.
 */
package com.norvovex.loader.diagnostics;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.norvovex.loader.code.DiagnosticDeliveryTask2;
import com.norvovex.loader.code.DiagnosticsUploader;

import java.net.HttpURLConnection;

public final class DiagnosticJobService extends JobService {

    public volatile DiagnosticsUploader uploadState;

    @Override
    public boolean onStartJob(JobParameters params) {
        DiagnosticsUploader state = uploadState = new DiagnosticsUploader();
        new Thread(new DiagnosticDeliveryTask2(this, state, params), "Kuro diagnostic upload").start();
        // Returning true tells the scheduler the work continues on the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (uploadState != null) { uploadState.cancelled = true; HttpURLConnection connection = uploadState.connection; if (connection != null) connection.disconnect(); uploadState = null; }
        return true;
    }
}
