/*
 * Runs one diagnostic delivery attempt: it opens the journal, records process exits into it,
 * uploads what the journal holds, then posts a JobFinisher to the service's main looper with the
 * outcome. The reschedule flag is cleared only when the upload returns true and recordExits
 * returns false. Any exception along the way leaves it set. The uploader's pauseMillis is passed
 * as the finisher's last argument.
 */
package com.norvovex.loader.code;

import android.app.job.JobParameters;
import android.os.Handler;
import android.util.Log;

import com.norvovex.loader.diagnostics.DiagnosticJobService;
import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.diagnostics.ExitReporter;

public final class DiagnosticDeliveryTask2 implements Runnable {
    public final DiagnosticJobService service;
    public final DiagnosticsUploader uploader;
    public final JobParameters params;

    public DiagnosticDeliveryTask2(
            DiagnosticJobService jobService,
            DiagnosticsUploader diagnosticsUploader,
            JobParameters jobParameters) {
        service = jobService;
        uploader = diagnosticsUploader;
        params = jobParameters;
    }

    @Override public final void run() {
        DiagnosticJobService jobService = service;
        DiagnosticsUploader diagnosticsUploader = uploader;
        JobParameters jobParameters = params;
        // Defaults to true so that every failure path below leaves the job asking to run again.
        boolean reschedule = true;
        try {
            DiagnosticStore store = Diagnostics.requireJournal(jobService);
            boolean collectingExits;
            try {
                collectingExits = ExitReporter.recordExits(jobService, store);
            } catch (Exception error) {
                Log.w("KuroDiagnostics",
                        "Exit collection will retry; delivering saved failures", error);
                // A failed exit collection does not stop delivery of records already stored; it
                // counts as still collecting, so the job stays marked for another run.
                collectingExits = true;
            }
            // The upload runs even when collectingExits is true; only the combination of a
            // successful upload and no pending collection clears rescheduling.
            if (diagnosticsUploader.uploadDiagnostics(store) && !collectingExits) {
                reschedule = false;
            }
        } catch (Exception error) {
            Log.w("KuroDiagnostics", "Diagnostic delivery will retry", error);
        }
        long retry = diagnosticsUploader.pauseMillis;
        // Posting moves the uploadState check and jobFinished onto the main thread, whatever
        // thread this run is on.
        new Handler(jobService.getMainLooper())
                .post(new JobFinisher(jobService, diagnosticsUploader, jobParameters, reschedule, retry));
    }
}
