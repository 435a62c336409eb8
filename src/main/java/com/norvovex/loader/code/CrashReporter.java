/*
 * Handles an uncaught exception by writing a crash record and a second record holding every
 * thread's stack, then passes the exception on to the handler it wraps. Both records go to the
 * Diagnostics journal, and the first is also handed to the store's updateState inside a
 * ReleaseCleanupAction. The captureEnabled flag is switched with compareAndSet and this code never
 * resets it. A second crash, even one on another thread at the same moment, therefore skips
 * recording and goes straight to the wrapped handler.
 */
package com.norvovex.loader.code;

import android.os.Process;
import android.util.Log;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.util.Map;

import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            DiagnosticStore store = Diagnostics.journal;
            // Nothing is recorded while no journal exists yet. The compareAndSet lets only one
            // caller through, so concurrent crashes cannot interleave records.
            if (store != null && Diagnostics.captureEnabled.compareAndSet(false, true)) {
                JSONObject record = DiagnosticsUtil.buildCrashRecord(
                        Diagnostics.buildId, Diagnostics.processName, "java.crash",
                        error.getClass().getName(), error, true
                );
                // The pid and heap figures go into the same object before it is appended, so the
                // record passed to updateState below carries them too.
                store.appendEvent(record
                        .put("pid", Process.myPid())
                        .put("heapFreeBytes", Runtime.getRuntime().freeMemory())
                        .put("heapMaxBytes", Runtime.getRuntime().maxMemory()));
                store.updateState(new ReleaseCleanupAction(record, 1));

                // Stacks of all threads, cut off once the text passes 64000 characters.
                StringBuilder stacks = new StringBuilder();
                // The 64000-character limit is checked after each frame line and again after each
                // thread. The text can therefore run past it by at most one line; it is also
                // passed through redact with the same limit below.
                for (Map.Entry<Thread, StackTraceElement[]> entry :
                        Thread.getAllStackTraces().entrySet()) {
                    stacks.append(entry.getKey().getName()).append(" [")
                            .append(entry.getKey().getState()).append("]\n");
                    for (StackTraceElement element : entry.getValue()) {
                        stacks.append("    at ").append(element).append('\n');
                        if (stacks.length() > 64 * 1000) {
                            break;
                        }
                    }
                    if (stacks.length() > 64 * 1000) {
                        break;
                    }
                }
                // The context record is linked to the crash record by copying its failure value.
                // getString throws if that key is missing, and the catch below turns that into a
                // log line.
                store.appendEvent(DiagnosticsUtil.buildCrashRecord(
                        Diagnostics.buildId, Diagnostics.processName, "java.crash.context",
                        "Threads at crash", null, false
                ).put("relatedFailure", record.getString("failure"))
                        .put("threads", DiagnosticsUtil.redact(64 * 1000, stacks.toString()))
                        .put("pid", Process.myPid()));
            }
        } catch (Throwable exception) {
            // Any failure while recording, even an Error, is only logged, so the finally block
            // still runs.
            Log.e("KuroDiagnostics", "Could not persist the crash", exception);
        } finally {
            // Without a wrapped handler the process ends itself, killing its own pid and exiting
            // with status 10, so it is not left running after an uncaught exception.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, error);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }
    }
}
