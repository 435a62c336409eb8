/*
 * Runs one of two deferred jobs, chosen by kind; target and payload are cast to types that depend
 * on it. Kind 0 takes a BootstrapActivity and a downloaded File and turns the screen into the
 * install prompt. Any other kind takes a JSONObject record and a DiagnosticStore and appends the
 * record to the journal. Objects of the wrong types for the kind fail with a ClassCastException
 * when run is called.
 */
package com.norvovex.loader.code;

import android.util.Log;
import android.view.View;

import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredAction implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public DeferredAction(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                BootstrapActivity activity = (BootstrapActivity) target;
                activity.updateApk = (File) payload;
                activity.binding.titleView.setText("Ready to install");
                activity.binding.statusView.setText("Android will ask you to confirm the loader update.");
                activity.binding.iconView.setProgress(100);
                activity.binding.iconView.setRunning(false);
                activity.binding.retryButton.setText("Install update");
                activity.binding.retryButton.setVisibility(View.VISIBLE);
                // Kind 0 of ButtonClickListener calls installUpdate, so tapping the button repeats
                // the install step.
                activity.binding.retryButton.setOnClickListener(new ButtonClickListener(activity, 0));
                // The install prompt opens at once only while the activity is visible; otherwise
                // it waits for the user to tap the button.
                if (activity.visible) {
                    activity.installUpdate();
                }
                break;
            default:
                JSONObject record = (JSONObject) target;
                DiagnosticStore store = (DiagnosticStore) payload;
                try {
                    // getAndSet(0) reads and clears the counter in one step, so each count is
                    // attached to exactly one record; a count of zero adds no key.
                    int dropped = Diagnostics.eventCounter.getAndSet(0);
                    if (dropped > 0) {
                        record.put("droppedEntries", dropped);
                    }
                    store.appendEvent(record);
                    // A record with a failure key also schedules an upload with no delay, but only
                    // once an Application has been registered.
                    if (record.has("failure") && Diagnostics.application != null) {
                        Diagnostics.scheduleUpload(Diagnostics.application, 0L);
                    }
                } catch (IOException | JSONException error) {
                    // Write and JSON failures are only logged, so a diagnostics error never
                    // escapes run.
                    Log.e("KuroDiagnostics", "Could not record diagnostics", error);
                }
        }
    }
}
