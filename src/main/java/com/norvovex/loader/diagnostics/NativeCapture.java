/*
 * Turns native crash dump files into journal events and sets up native crash capture for the
 * current process. startNativeCapture first imports dumps left by earlier processes under a
 * cross-process file lock. It then loads the native library once and passes the native install
 * call a per-process file path "<pid>-<start>" in the "native" directory, saving the outcome in
 * the journal state. Each imported dump becomes a "native.crash" event with a failure fingerprint;
 * its process entry is then updated and the file deleted.
 */
package com.norvovex.loader.diagnostics;

import android.os.Process;
import android.util.Base64;

import com.norvovex.loader.code.DiagnosticStore;
import com.norvovex.loader.code.DiagnosticsFieldWriter;
import com.norvovex.loader.code.DiagnosticsUtil;
import com.norvovex.loader.code.LastModifiedFunction;
import com.norvovex.loader.code.NativeDumpParser;
import com.norvovex.loader.code.ProcessRegistrar;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NativeCapture {

    public static boolean nativeLoaded;

    /**
     * The method is also synchronized because a file lock is held per process. A second tryLock
     * from another thread of this process would throw instead of returning null.
     */
    public static synchronized void importNativeDumpsLocked(DiagnosticStore journal) throws IOException, JSONException {
        // Non-blocking file lock so that only one process imports the native dumps at a time.
        final File lockFile = new File(journal.directory, "native-import.lock");
        try (FileChannel channel = FileChannel.open(lockFile.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            // If another process holds the lock, this import is skipped and the dumps stay for a
            // later run.
            if (lock == null) return;
            try {
                importNativeDumps(journal);
            } finally {
                lock.release();
            }
        }
    }

    public static void importNativeDumps(DiagnosticStore journal) throws IOException, JSONException {
        final File native_ = new File(journal.directory, "native");
        final File[] recoveredDumps = native_.listFiles();
        if (recoveredDumps == null) return;
        Arrays.sort(recoveredDumps, Comparator.comparingLong(new LastModifiedFunction()));
        final JSONObject processes = journal.readStateLocked().optJSONObject("processes");
        for (File dump : recoveredDumps) {
            String name = dump.getName(), pidText;
            // Only names like "1234-5678" or "1234-5678.dmp" are handled; other files are ignored.
            if (!name.matches("[0-9]+-[0-9]+(?:\\.dmp)?")) continue;
            pidText = name.substring(0, name.indexOf('-'));
            boolean hadDumpExtension = name.endsWith(".dmp");
            // A file without ".dmp" whose pid still exists under /proc may belong to a live
            // process, so it is left alone. Files ending in ".dmp" are imported regardless.
            if (!hadDumpExtension && new File("/proc/" + pidText).exists()) continue;
            // Empty dumps are deleted without producing an event.
            if (dump.length() == 0) {
                Files.deleteIfExists(dump.toPath());
                continue;
            }
            final JSONObject record = processes == null ? null : processes.optJSONObject(pidText);
            if (hadDumpExtension) name = name.substring(0, name.length() - 4);
            // Attribution needs the pid's entry to name this exact file. For example, entry
            // "1234-5678" matches file "1234-5678.dmp", but a reused pid with file "1234-9999"
            // falls back to "unknown".
            boolean attributed = record != null && name.equals(record.optString("nativeFile"));
            final String build = attributed ? record.getString("build") : "loader:" + 4;
            final JSONObject failure = DiagnosticsUtil.buildCrashRecord(build,
                    attributed ? record.optString("name") : "unknown", "native.crash",
                    "Native crash captured before process exit", null, true);
            final long dumpTime = dump.lastModified();
            failure.put("time", dumpTime).put("pid", Integer.parseInt(pidText))
                    .put("source", "breakpad").put("buildAttribution", attributed ? "process" : "unknown");
            try {
                // The limit is 1536 × 1024 = 1,572,864 bytes. A larger dump goes to the catch
                // block with an incomplete status.
                if (dump.length() > 1536 * 1024) throw new IOException("Native dump exceeded the 1.5 MB attachment limit");
                final byte[] bytes = Files.readAllBytes(dump.toPath());
                final JSONObject trace = NativeDumpParser.parseNativeDump(bytes);
                failure.put("minidump", Base64.encodeToString(bytes, Base64.NO_WRAP))
                        .put("minidumpEncoding", "base64");
                failure.put("native", trace).put("traceStatus", "Captured; use diagnostics decoder with release symbols");
                // The identity is removed from the stored trace but still feeds the fingerprint,
                // so crashes with the same build and debug identity share one failure value.
                final String debugId = trace.getString("identity");
                trace.remove("identity");
                failure.put("failure", DiagnosticsUtil.sha256Hex(build + "\nnative.crash\n" + debugId));
            } catch (IOException | JSONException | RuntimeException e) {
                failure.put("traceStatus", "Native capture incomplete: " + DiagnosticsUtil.redact(500, e.toString()));
                // The fallback fingerprint uses the file name without ".dmp", so each such dump
                // gets its own value.
                failure.put("failure", DiagnosticsUtil.sha256Hex(build + "\nnative.crash\n" + name));
            }
            // The event is appended before the state update and the delete. If appending throws,
            // the loop stops and the file stays for the next import.
            journal.appendEvent(failure);
            journal.updateState(new ProcessRegistrar(pidText, dumpTime));
            Files.deleteIfExists(dump.toPath());
        }
    }

    public static void startNativeCapture(DiagnosticStore journal, long bootId) throws IOException, JSONException {
        // If the "native" directory does not exist yet, listFiles returns null and the import does
        // nothing.
        importNativeDumpsLocked(journal);
        final File directory = new File(journal.directory, "native");
        Files.createDirectories(directory.toPath());
        final String pid = Process.myPid() + "-" + bootId;
        String status;
        try {
            // The flag keeps repeated calls from loading the library again. A missing library
            // surfaces as a LinkageError and becomes the saved status.
            if (!nativeLoaded) {
                System.loadLibrary("kuro_diagnostics");
                nativeLoaded = true;
            }
            status = install(new File(directory, pid).getPath()) ? "ready" : "could not open crash storage";
        } catch (LinkageError | RuntimeException e) {
            status = DiagnosticsUtil.redact(500, e.toString());
        }
        // The saved status is "ready", "could not open crash storage" or the redacted error text.
        journal.updateState(new DiagnosticsFieldWriter(pid, status, 1));
    }

    private static native boolean install(String path);
}
