package com.norvovex.loader.code;

import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.Log;

import com.norvovex.loader.diagnostics.DiagnosticService;
import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

/**
 * Mode 0 marks the bootstrap launch as pending and launches if the activity is resumed.
 * Otherwise tries one diagnostic delivery and schedules the next attempt, backing off
 * exponentially on failure.
 */
public final class DiagnosticDeliveryTask implements Runnable {
	public final int mode;
	public final ContextWrapper target;

	public DiagnosticDeliveryTask(ContextWrapper target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				BootstrapActivity activity = (BootstrapActivity) target;
				// Set before the resumed check, so the launch stays pending while the activity is
				// not resumed.
				activity.pendingLaunch = true;
				if (activity.resumed) {
					activity.launchMainActivity();
				}
				break;
			}
			default: {
				DiagnosticService service = (DiagnosticService) target;
				boolean uploaded = false;
				try {
					DiagnosticStore journal = Diagnostics.requireJournal(service);
					DiagnosticsUploader uploadState = service.uploadState;
					uploaded = uploadState.uploadDiagnostics(journal);
					if (uploaded) {
						service.retryCount = 0;
						service.nextReloadTime = 0L;
					} else {
						DiagnosticsUploader uploadState2 = service.uploadState;
						// A positive pauseMillis from the upload state replaces the backoff: the
						// counter resets and the next upload is scheduled after exactly that
						// delay.
						if (uploadState2.pauseMillis > 0L) {
							service.retryCount = 0;
							long elapsedRealtime = SystemClock.elapsedRealtime();
							long delay = service.uploadState.pauseMillis;
							service.nextReloadTime = elapsedRealtime + delay;
							Diagnostics.scheduleUpload(service, delay);
						} else {
							// Backoff is 30 s shifted left by retryCount, capped at one hour. For
							// example, 30000 << 1 gives 60 s, 30000 << 6 gives 1,920,000 ms (32
							// min), and 30000 << 7 gives 3,840,000 ms, which is clamped to
							// 3,600,000 ms.
							service.retryCount = Math.min(service.retryCount + 1, 7);
							long elapsedRealtime2 = SystemClock.elapsedRealtime();
							long min = Math.min(3600000L, 30000L << service.retryCount);
							service.nextReloadTime = elapsedRealtime2 + min;
							// The upload is scheduled with delay 0, while nextReloadTime holds the
							// backoff deadline.
							Diagnostics.scheduleUpload(service, 0L);
						}
					}
				} catch (Exception e) {
					service.retryCount = Math.min(service.retryCount + 1, 7);
					long elapsedRealtime3 = SystemClock.elapsedRealtime();
					long min2 = Math.min(3600000L, 30000L << service.retryCount);
					service.nextReloadTime = elapsedRealtime3 + min2;
					Diagnostics.scheduleUpload(service, 0L);
					Log.w("KuroDiagnostics", "Diagnostic delivery will retry", e);
				} finally {
					// Cleared under the service lock on every outcome, so a later upload can be
					// scheduled again.
					synchronized (service) {
						service.reloadScheduled = false;
					}
				}
				break;
			}
		}
	}
}
