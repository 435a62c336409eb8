/*
 * Applies a finished update check to the activity's screen. It stores the loader release, then
 * asks for a required loader update, shows a recovery message, or starts preparing the runtime.
 * The checks run in order: required loader first, then a missing runtime, then a runtime needing a
 * loader newer than 4. Each check returns before the later ones.
 */
package com.norvovex.loader.code;

import android.view.View;

import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

public final class UpdateResultTask implements Runnable {
    public final BootstrapActivity activity;
    public final ReleaseInfo runtime;
    public final ReleaseInfo loader;
    public final boolean loaderRequired;

    public UpdateResultTask(BootstrapActivity activity, ReleaseInfo runtime,
                            ReleaseInfo loader, boolean loaderRequired) {
        this.activity = activity;
        this.runtime = runtime;
        this.loader = loader;
        this.loaderRequired = loaderRequired;
    }

    @Override
    public void run() {
        BootstrapActivity parent = activity;
        ReleaseInfo runtimeUpdate = runtime;
        ReleaseInfo loaderUpdate = loader;
        boolean mandatoryLoader = loaderRequired;
        // release is overwritten even with null; ButtonClickListener reads it when a loader update
        // starts.
        parent.release = loaderUpdate;
        if (mandatoryLoader) {
            String detail = "Loader " + parent.release.versionName + " is required to continue.";
            BootstrapView view = parent.binding;
            view.titleView.setText("An update is ready");
            view.statusView.setText(detail);
            view.iconView.setProgress(-2);
            // The icon animates only while the activity is visible.
            view.iconView.setRunning(parent.visible);
            view.retryButton.setText("Update loader");
            view.retryButton.setVisibility(View.VISIBLE);
            // Kind 2 falls to ButtonClickListener's default branch, which starts LoaderUpdateTask.
            view.retryButton.setOnClickListener(new ButtonClickListener(parent, 2));
            return;
        }
        if (runtimeUpdate == null) {
            Diagnostics.record("info", "runtime.unpublished", "No runtime is published", null);
            parent.showRecovery("No KuroRuntime is published yet. Please try again later.");
            return;
        }
        // This loader is version 4; a runtime asking for more cannot be opened.
        if (runtimeUpdate.minLoaderVersion > 4L) {
            // Example: minLoaderVersion 5 writes "Runtime requires loader 5; installed 4" under
            // the runtime's sha256, then the recovery text is shown.
            Diagnostics.writeRecord("runtime:" + runtimeUpdate.sha256, "error",
                    "runtime.compatibility",
                    "Runtime requires loader " + runtimeUpdate.minLoaderVersion
                            + "; installed 4",
                    null);
            parent.showRecovery(
                    "This runtime needs a newer KuroLoader. Contact your provider if an update is not available."
            );
            return;
        }
        // The generation is read now and handed to RuntimePrepareTask together with the recovery
        // flag from the launching intent, which defaults to false.
        int id = parent.generation;
        // expectedSha256 falls back to an empty string when no release is stored.
        String expectedSha256 = parent.release == null ? "" : parent.release.sha256;
        boolean recovery = parent.getIntent().getBooleanExtra("recovery", false);
        parent.showStatus("Opening Kuro", "Checking runtime");
        parent.executor.execute(new RuntimePrepareTask(parent, runtimeUpdate, expectedSha256,
                recovery, id));
    }
}
