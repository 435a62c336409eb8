/*
 * Main-thread step that ends a diagnostics job. It acts only while the service's uploadState is
 * still this uploader. It then clears that field and calls jobFinished, and may schedule a
 * follow-up upload.
 */
package com.norvovex.loader.code;

import android.app.job.JobParameters;

import com.norvovex.loader.diagnostics.DiagnosticJobService;
import com.norvovex.loader.diagnostics.Diagnostics;

public final class JobFinisher implements Runnable {
    public final DiagnosticJobService service;
    public final DiagnosticsUploader uploader;
    public final JobParameters params;
    /**
     * Becomes jobFinished's reschedule argument when sessionId is not positive.
     */
    public final boolean success;
    public final long sessionId;

    public JobFinisher(
            DiagnosticJobService jobService,
            DiagnosticsUploader diagnosticsUploader,
            JobParameters jobParameters,
            boolean uploadSuccessful,
            long deferredSession) {
        service = jobService;
        uploader = diagnosticsUploader;
        params = jobParameters;
        success = uploadSuccessful;
        sessionId = deferredSession;
    }

    @Override public final void run() {
        DiagnosticJobService jobService = service;
        DiagnosticsUploader diagnosticsUploader = uploader;
        JobParameters jobParameters = params;
        boolean uploadSuccessful = success;
        long deferredSession = sessionId;
        // Only the upload that is still current may finish the job.
        if (jobService.uploadState != diagnosticsUploader) return;
        // Clearing uploadState first makes any later finisher for the same uploader return early,
        // so jobFinished runs at most once for it.
        jobService.uploadState = null;
        // The reschedule request is forced to false when a positive value is set, so the job is
        // not rescheduled in addition to the explicit scheduleUpload below.
        jobService.jobFinished(jobParameters, uploadSuccessful && deferredSession == 0);
        // Zero or negative values schedule nothing.
        if (deferredSession > 0) Diagnostics.scheduleUpload(jobService, deferredSession);
    }
}
