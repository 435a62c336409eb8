/*
 * Records diagnostic events for the current process into a shared on-disk journal. openJournal
 * creates the journal once per process, registers the process, and installs the crash handler and
 * native capture. start builds on it, adding lifecycle callbacks, a startup record and a
 * capabilities event. Outside the ":diagnostics" process, start also binds the capture service,
 * schedules an upload job and starts a main-thread ticker and a watchdog thread. record and
 * writeRecord turn events into JSON records. The journal stays null until opening succeeds, and
 * the recording methods skip their write while it is null.
 */
package com.norvovex.loader.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.norvovex.loader.code.CrashReporter;
import com.norvovex.loader.code.DeferredAction;
import com.norvovex.loader.code.DiagnosticRecord;
import com.norvovex.loader.code.DiagnosticStore;
import com.norvovex.loader.code.DiagnosticsFieldWriter;
import com.norvovex.loader.code.DiagnosticsLifecycleCallbacks;
import com.norvovex.loader.code.DiagnosticsThreadFactory;
import com.norvovex.loader.code.DiagnosticsUtil;
import com.norvovex.loader.code.EmptyServiceConnection;
import com.norvovex.loader.code.ProcessRegistrar;
import com.norvovex.loader.code.RejectedTaskCounter;
import com.norvovex.loader.code.StallWatchdog;
import com.norvovex.loader.code.UptimeTicker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Diagnostics {

    /**
     * Held weakly, so an Application is not kept reachable through this set. start relies on the
     * result of add to register lifecycle callbacks at most once per Application.
     */
    public static final Set registeredApps = Collections.newSetFromMap(new WeakHashMap<>());

    public static final Set observedContexts = Collections.newSetFromMap(new WeakHashMap<>());

    public static final AtomicInteger eventCounter = new AtomicInteger();

    /**
     * One thread with a queue bounded at 256. When the thread is busy and the queue is full,
     * further tasks go to the RejectedTaskCounter handler instead of waiting.
     */
    public static final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), new DiagnosticsThreadFactory(), new RejectedTaskCounter());

    public static volatile DiagnosticStore journal;
    public static CrashReporter crashHandler;
    public static boolean started;
    public static volatile Application application;
    /**
     * buildId becomes "runtime:<digest>" after setRuntimeIdentity. processName stays "unknown"
     * until openJournal reads it.
     */
    public static volatile String buildId = "loader:4", processName = "unknown";
    public static volatile int captureGeneration;
    public static volatile long startTime = SystemClock.uptimeMillis();

    public final static AtomicBoolean captureEnabled = new AtomicBoolean();

    public final static EmptyServiceConnection serviceConnection = new EmptyServiceConnection();

    /**
     * A failed state update is only logged, so the caller's exit path carries on.
     */
    public static void expectedExit(int status, String reason) {
        DiagnosticStore journal = Diagnostics.journal;
        if (journal == null) return;
        try { journal.updateState(new DiagnosticRecord(status, reason)); }
        catch (IOException | JSONException e) { Log.w("KuroDiagnostics", "Could not record the planned process stop", e); }
    }

    /**
     * Stamps the record with the current buildId, so events after setRuntimeIdentity carry the
     * runtime digest.
     */
    public static void record(String level, String kind, String message, Throwable throwable) { writeRecord(buildId, level, kind, message, throwable); }

    public static void recordActivity(Activity activity, String event) {
        DiagnosticStore store = journal;
        if (store == null) return;
        // The state is updated before the event is recorded, so if the update throws, no activity
        // event is written.
        try {
            store.updateState(new DiagnosticsFieldWriter(activity, event));
            record("info", "activity.".concat(event), activity.getClass().getName(), null);
        } catch (IOException | JSONException e) {
            Log.w("KuroDiagnostics", "Could not save the last activity", e);
        }
    }

    /**
     * Throws instead of returning null, so setup such as the capture service's onCreate can abort.
     */
    public static DiagnosticStore requireJournal(Context context) throws IOException {
        openJournal(context.getApplicationInfo());
        if (journal == null) throw new IOException("Diagnostic storage is unavailable.");
        return journal;
    }

    public static synchronized void setRuntimeIdentity(String digest, String provenance) {
        // Accepts only a 64-character lowercase hex digest, the length of a SHA-256 hex string.
        // Anything else leaves buildId unchanged. buildId changes even when no journal is open.
        if (!digest.matches("[a-f0-9]{64}")) return;
        buildId = "runtime:" + digest;
        DiagnosticStore store = journal;
        if (store != null) try { store.updateState(new DiagnosticsFieldWriter(digest, provenance, 0)); }
        catch (IOException | JSONException e) { Log.e("KuroDiagnostics", "Could not save runtime diagnostic identity", e); }
    }

    public static synchronized void start(final Context context) {
        openJournal(context.getApplicationInfo());
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Reinstalls the reporter only when none exists or another handler has replaced it,
        // chaining to whichever handler is current. This keeps it from wrapping itself on repeated
        // calls.
        if (previousHandler != crashHandler || crashHandler == null) Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashReporter(previousHandler));
        // Because the rest of start runs once per process and only after the journal opened, a
        // failed open lets a later call retry everything.
        if (journal != null && context instanceof Application && !processName.endsWith(":diagnostics") && registeredApps.add(context)) {
            ((Application) context).registerActivityLifecycleCallbacks(new DiagnosticsLifecycleCallbacks());
        }
        if (started || journal == null) return;
        started = true;
        application = (Application) context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 30)
            application.getSystemService(ActivityManager.class).setProcessStateSummary(buildId.getBytes(StandardCharsets.UTF_8));
        record("info", "process.start", "Process " + processName + "; loader 1.8" +
                "; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL, null);
        try {
            // This process's entry is keyed by its pid. If the entry is missing, getJSONObject
            // throws and the capabilities event is skipped.
            JSONObject state = journal.readStateLocked().getJSONObject("processes").getJSONObject(Integer.toString(Process.myPid()));
            JSONObject capabilities = DiagnosticsUtil.buildCrashRecord(buildId, processName, "diagnostics.environment", "Capture capabilities", null, false);
            capabilities.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)))
                    .put("is64Bit", Process.is64Bit()).put("sdk", Build.VERSION.SDK_INT)
                    .put("nativeCapture", state.optString("nativeCapture", "unavailable"))
                    .put("androidExitHistory", Build.VERSION.SDK_INT >= 30).put("pid", Process.myPid());
            journal.appendEvent(capabilities);
        } catch (IOException | JSONException e) {
            Log.w("KuroDiagnostics", "Could not save capture capabilities", e);
        }
        // The steps below run only in processes other than ":diagnostics".
        if (processName.endsWith(":diagnostics")) return;
        try {
            Intent intent = new Intent().setComponent(new ComponentName("com.norvovex.loader", DiagnosticService.class.getName()));
            // BIND_AUTO_CREATE creates the capture service if needed and keeps it running while
            // this binding lasts.
            application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.e("KuroDiagnostics", "Could not bind diagnostic capture", e);
        }
        // With a delay of 0, a job that is already pending is left untouched.
        scheduleUpload(application, 0);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new UptimeTicker(handler));
        final Thread thread = new Thread(new StallWatchdog(), "Kuro responsiveness");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void openJournal(ApplicationInfo app) {
        // Opening happens once per process, and the synchronized lock ensures only one store is
        // created.
        if (journal != null) return;
        try {
            // All processes of the app share this directory under the app's data dir.
            journal = new DiagnosticStore(new File(app.dataDir, "files/diagnostics"));
            processName = Application.getProcessName();
            final String build = buildId;
            long start = System.currentTimeMillis();
            // The same wall-clock start is passed to startNativeCapture, so this process's dump
            // file is named "<pid>-<start>".
            journal.updateState(new ProcessRegistrar(start, build));
            // The crash handler is installed here too, so crashes are reported even when the
            // journal is opened through requireJournal rather than start.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (previousHandler != crashHandler || crashHandler == null)
                Thread.setDefaultUncaughtExceptionHandler(crashHandler = new CrashReporter(previousHandler));
            NativeCapture.startNativeCapture(journal, start);
        } catch (IOException | JSONException e) {
            Log.e("KuroDiagnostics", "Could not open the diagnostic journal", e);
        }
    }

    public static void scheduleUpload(Context context, long delay) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // All callers share job 7301. A positive delay always replaces any pending job, as
            // onDestroy does with 5000 ms; a delay of 0 schedules only when none is pending. The
            // job needs any network, backs off exponentially from 30 s and persists across
            // reboots.
            if (delay > 0 || scheduler.getPendingJob(7301) == null) scheduler.schedule(new JobInfo.Builder(7301,
                    new ComponentName("com.norvovex.loader", DiagnosticJobService.class.getName()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(delay)
                    .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).setPersisted(true).build());
        } catch (RuntimeException e) {
            Log.w("KuroDiagnostics", "Could not schedule diagnostic delivery", e);
        }
    }

    public static void writeRecord(String build, String level, String kind, String message, Throwable throwable) {
        // Records with a null build, or a build that does not match loaderIdPattern, are dropped
        // silently.
        if (build == null || !DiagnosticsUtil.loaderIdPattern.matcher(build).matches()) return;
        final DiagnosticStore store = journal;
        if (store == null) return;
        try {
            final String classified = DiagnosticsUtil.classifyLevel(level, kind, throwable);
            final JSONObject record = DiagnosticsUtil.buildCrashRecord(build, processName, kind, message, throwable, classified.equals("error"));
            record.put("level", classified).put("pid", Process.myPid());
            // A failure reported without a throwable gets the caller's stack instead, with this
            // class's frames left out.
            if (record.has("failure") && throwable == null) {
                StringBuilder builder = new StringBuilder();
                String className = Diagnostics.class.getName();
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (!e.getClassName().equals(className)) builder.append("    at ").append(e).append('\n');
                    // The length check runs after appending, so the text can pass 8000 by one
                    // frame before the loop stops. It is then passed through redact with the same
                    // 8000 figure.
                    if (builder.length() >= 8000) break;
                }
                record.put("reportedFrom", DiagnosticsUtil.redact(8000, builder.toString()));
            }
            // Failures are written synchronously; other records go through the writer thread.
            final DeferredAction action = new DeferredAction(record, store, 1);
            if (record.has("failure")) action.run(); else writer.execute(action);
        } catch (JSONException e) {
            Log.e("KuroDiagnostics", "Could not encode diagnostics", e);
        }
    }
}
