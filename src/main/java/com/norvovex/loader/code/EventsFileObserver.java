/*
 * Watches one directory for file modifications and asks the diagnostic service to reload whenever
 * the events file in it changes.
 */
package com.norvovex.loader.code;

import android.os.FileObserver;

import com.norvovex.loader.diagnostics.DiagnosticService;

import java.io.File;

/**
 * Reloads diagnostics when the events file is modified.
 */
public final class EventsFileObserver extends FileObserver {
    public final DiagnosticService service;

    public EventsFileObserver(
        DiagnosticService service,
        File eventDir) {
        super(eventDir, FileObserver.MODIFY);
        this.service = service;
    }

    @Override
    public final void onEvent(int event, String path) {
        // The path passed to onEvent is relative to the watched directory, so it is matched
        // against the bare file name.
        if ("events.jsonl".equals(path)) {
            service.scheduleReload();
        }
    }
}
