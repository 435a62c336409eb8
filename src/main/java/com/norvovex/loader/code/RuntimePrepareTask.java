/*
 * Background job that prepares a runtime release under an update lock and posts the outcome to the
 * bootstrap activity's UI. Each job carries the activity generation it was started for. Every post
 * carries that value, and a failure is recorded and shown only while that generation is still
 * current.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;

public final class RuntimePrepareTask implements Runnable {

  public final BootstrapActivity activity;

  public final ReleaseInfo runtime;
  public final String runtimeKey;
  public final boolean force;
  public final int attempt;

  public RuntimePrepareTask(
      BootstrapActivity activity,
      ReleaseInfo runtime,
      String runtimeKey,
      boolean force,
      int attempt) {
    this.activity = activity;
    this.runtime = runtime;
    this.runtimeKey = runtimeKey;
    this.force = force;
    this.attempt = attempt;
  }

  @Override
  public final void run() {
    BootstrapActivity activity = this.activity;
    ReleaseInfo runtime = this.runtime;
    String runtimeKey = this.runtimeKey;
    boolean force = this.force;
    int attempt = this.attempt;
    int defaultState = BootstrapActivity.DEFAULT_STATE;
    try {
      UpdateChecker updateChecker = new UpdateChecker(activity.getApplicationContext());
      StaleActivityCheck applier = new StaleActivityCheck(activity, attempt);
      ProgressReporter reporter = new ProgressReporter(activity, attempt, 0);
      // The swap task's result decides success; only true posts the follow-up delivery task.
      if ((Boolean)
          updateChecker.withUpdateLock(
              new RuntimeSwapTask(updateChecker, runtime, reporter, applier, force, runtimeKey))) {
        activity.postToUi(attempt, new DiagnosticDeliveryTask(activity, 0));
      }
    } catch (IOException | OverlappingFileLockException e) {
      // A failure from a superseded attempt is dropped, so it cannot overwrite a newer attempt's
      // screen.
      if (attempt == activity.generation) {
        Diagnostics.writeRecord(
            "runtime:" + runtime.sha256,
            "error",
            "runtime.prepare",
            "Could not prepare runtime " + runtime.versionName + " (" + runtime.versionCode + ")",
            e);
        activity.postToUi(attempt, new ActivityErrorTask(activity, e, 0));
      }
    }
  }
}
