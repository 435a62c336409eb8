/*
 * Fetches the release manifest, turns its signed loader and runtime entries into ReleaseInfo
 * objects, and posts the outcome through postToUi with the request id it was built with. Success
 * goes to UpdateResultTask. A failure goes to ActivityErrorTask only if that id still matches the
 * activity's generation.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final BootstrapActivity activity;
    public final int requestId;

    public UpdateCheckTask(BootstrapActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        BootstrapActivity parent = activity;
        int id = requestId;
        try {
            JSONObject manifest = new UpdateChecker(parent.getApplicationContext()).fetchCurrent();
            ReleaseInfo loaderUpdate =
                    manifest.isNull("loader") ? null : ReleaseInfo.fromSignedProof(manifest.getJSONObject("loader"));
            // A newer loader than this one (version 4) must be installed before any runtime is read.
            boolean loaderRequired = loaderUpdate != null
                    && loaderUpdate.versionCode > 4L;
            // When a loader update is required the runtime entry is not parsed at all, so a
            // runtime proof that fails cannot block the loader update. Example: loader versionCode
            // 5 sets loaderRequired and leaves runtimeUpdate null.
            ReleaseInfo runtimeUpdate = loaderRequired || manifest.isNull("runtime")
                    ? null
                    : ReleaseInfo.fromSignedProof(manifest.getJSONObject("runtime"));
            // && binds tighter than ||, so this throws when either present entry has the wrong
            // kind, and the error path below handles it.
            if (runtimeUpdate != null && !runtimeUpdate.kind.equals("runtime")
                    || loaderUpdate != null && !loaderUpdate.kind.equals("loader")) {
                throw new IOException("The server returned the wrong release type.");
            }
            parent.postToUi(id,
                    new UpdateResultTask(parent, runtimeUpdate, loaderUpdate, loaderRequired));
        } catch (IOException | JSONException | OverlappingFileLockException error) {
            // A failure for an older request is dropped without a record, so only the current
            // request's failure is recorded and shown.
            if (id != parent.generation) {
                return;
            }
            Diagnostics.record("error", "updates.check", "Could not check published releases", error);
            parent.postToUi(id, new ActivityErrorTask(parent, error, 2));
        }
    }
}
