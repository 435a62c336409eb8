/*
 * Carries one of two diagnostic edits and applies it to an event JSON object when onResult is
 * called. A logcat record writes its since label and boundary at the event's top level. An
 * expected-exit record looks up the process keyed by its pid under "processes" and stamps it with
 * the current time and a redacted label.
 */
package com.norvovex.loader.code;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticRecord implements JsonCallback {
    // 0: logcat position, 1: expected exit of a process
    public final int kind;
    public final int boundary;
    public final String label;

    // Marks the process with the given pid as an expected exit.
    public DiagnosticRecord(int boundary, String label) {
        kind = 1;
        this.boundary = boundary;
        this.label = label;
    }

    public DiagnosticRecord(String logcatSince, int logcatBoundary) {
        kind = 0;
        this.label = logcatSince;
        this.boundary = logcatBoundary;
    }

    @Override
    public final void onResult(JSONObject event) throws JSONException {
        // Any kind other than 0 takes the expected-exit path, not only 1.
        switch (kind) {
            case 0:
                event.put("logcatSince", label).put("logcatBoundary", boundary);
                return;
            default:
                // A missing "processes" object or no entry for this pid leaves the event unchanged
                // instead of failing.
                JSONObject processes = event.optJSONObject("processes");
                JSONObject process = processes == null
                        ? null : processes.optJSONObject(Integer.toString(boundary));
                if (process != null) {
                    process.put("expectedExitAt", System.currentTimeMillis())
                            .put("expectedExit", DiagnosticsUtil.redact(120, label));
                }
        }
    }
}
