/*
 * Drives the diagnostics pipeline end to end under Robolectric. It covers journal opening at
 * start, the uncaught-exception handler, activity journaling and the main-thread stall report, and
 * the runtime identity. It also covers native dump and exit-history ingestion, logcat capture from
 * another process, and upload through both the job and the long-running service. Each test starts
 * the app with Device.start, triggers one path, then checks journal events through Device.event
 * and the persisted state through state(). Work done on background threads is awaited with polling
 * loops that fail at a deadline. The minidump and tombstone builders are static so RulesTest can
 * feed the same bytes to the parsers.
 */
package com.norvovex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.job.JobScheduler;
import android.os.Process;

import com.google.protobuf.CodedOutputStream;
import com.norvovex.loader.code.DiagnosticStore;
import com.norvovex.loader.code.ProcessRegistrar;
import com.norvovex.loader.diagnostics.DiagnosticJobService;
import com.norvovex.loader.diagnostics.DiagnosticService;
import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.diagnostics.ExitReporter;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationExitInfo;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowSystemClock;

/** The diagnostic jobs: journal, crash and exit capture, logcat, native dumps, upload. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {

    /**
     * Returns the journal's state object, where the tests find the per-pid processes and crashes
     * maps, the versions map, the exits list and the sent map.
     */
    static JSONObject state() throws Exception {
        return Diagnostics.journal.readStateLocked();
    }

    @Test
    public void appStartOpensTheJournalAndArmsCapture() throws Exception {
        Application app = Device.start();
        assertNotNull(Device.event(app, "process.start"));
        JSONObject environment = Device.event(app, "diagnostics.environment");
        // The environment event must report native capture as ready once start has finished.
        assertEquals("ready", environment.getString("nativeCapture"));
        // Process entries are keyed by the pid as a decimal string and carry the build tag in
        // force, here the loader's own.
        assertEquals("loader:4", state().getJSONObject("processes")
                .getJSONObject(Integer.toString(Process.myPid())).getString("build"));
        // Start must leave job 7301 pending with the scheduler and must start the capture service,
        // checked by the class name of the next started service.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(7301));
        assertEquals(DiagnosticService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void javaCrashIsRecordedWithItsThreads() throws Exception {
        Application app = Device.start();
        Diagnostics.captureEnabled.set(false);
        // Invoking the installed default handler directly simulates an uncaught exception while
        // the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken state"));
        JSONObject crash = Device.event(app, "java.crash");
        assertTrue(crash.getString("trace").contains("broken state"));
        // The context event points back at the crash through relatedFailure, which must equal the
        // crash's failure id.
        assertEquals(crash.getString("failure"), Device.event(app, "java.crash.context").getString("relatedFailure"));
        // The crashes map stores, under the crashing pid, the same time that the crash event
        // carries.
        assertEquals(crash.getLong("time"), state().getJSONObject("crashes").getLong(Integer.toString(Process.myPid())));
        // Exactly one crash reaches Device.crashes, and the list is cleared so the entry does not
        // carry into later tests.
        assertEquals(1, Device.crashes.size());
        Device.crashes.clear();
    }

    @Test
    public void activitiesAreJournaledAndAStallIsReported() throws Exception {
        Application app = Device.start();
        Robolectric.buildActivity(BootstrapActivity.class).setup();
        assertNotNull(Device.event(app, "activity.create"));
        assertEquals(BootstrapActivity.class.getName(), Device.event(app, "activity.resume").getString("message"));
        // The main thread stops ticking while the clock moves on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // Polls every 100 ms for the stall event and fails once 12 000 ms have passed since the
        // loop began.
        for (long end = System.currentTimeMillis() + 12_000; Device.event(app, "main-thread.stall") == null; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(Device.event(app, "main-thread.stall").has("failure"));
    }

    @Test
    public void runtimeCallsReachTheJournal() throws Exception {
        Application app = Device.start();
        // 64 hex characters, the shape of a SHA-256 hex digest.
        String digest = "ab".repeat(32);
        // A first argument that is not such a digest is ignored, so the build tag stays the
        // loader's.
        Diagnostics.setRuntimeIdentity("not a digest", "ignored");
        assertEquals("loader:4", Diagnostics.buildId);
        Diagnostics.setRuntimeIdentity(digest, "Runtime 2.0 (12)");
        // An accepted identity is saved in the versions map under "runtime:" plus the digest.
        assertEquals("Runtime 2.0 (12)", state().getJSONObject("versions").getString("runtime:" + digest));
        Diagnostics.record("error", "runtime.render", "Lost the surface", null);
        JSONObject event = Device.event(app, "runtime.render");
        // Events recorded after the switch carry the runtime build tag, and an error-level record
        // gets a failure id.
        assertEquals("runtime:" + digest, event.getString("build"));
        assertTrue(event.has("failure"));
        // An announced exit is stored on that pid's process entry with the given reason text.
        Diagnostics.expectedExit(Process.myPid(), "Runtime update");
        assertEquals("Runtime update", state().getJSONObject("processes")
                .getJSONObject(Integer.toString(Process.myPid())).getString("expectedExit"));
    }

    /* A minidump with exception, system info and empty module and thread lists. */
    static byte[] minidump() {
        // Little-endian layout. Offset 8 holds 4, the number of directory entries, and offset 12
        // holds 32, where they start. The four 12-byte entries (type, size, offset) fill bytes 32
        // to 80. The first stream's 168 bytes fill 80 to 248, and three 4-byte streams sit at 248,
        // 252 and 256, so the buffer ends at 260.
        ByteBuffer dump = ByteBuffer.allocate(260).order(ByteOrder.LITTLE_ENDIAN);
        dump.putInt(0, 0x504d444d).putInt(4, 0xa793).putInt(8, 4).putInt(12, 32);
        int[][] streams = {{6, 168, 80}, {7, 4, 248}, {4, 4, 252}, {3, 4, 256}};
        for (int i = 0; i < streams.length; i++) {
            dump.putInt(32 + i * 12, streams[i][0]).putInt(36 + i * 12, streams[i][1]).putInt(40 + i * 12, streams[i][2]);
        }
        // These values lie inside the first stream: the parser reports the int at 88 as the
        // signal, 11, and the long at 104 as the fault address, 0xdead, rendered as the text dead.
        dump.putInt(80, 7002).putInt(88, 11).putLong(104, 0xdeadL).putInt(240, 8).putInt(244, 80);
        return dump.array();
    }

    @Test
    public void savedNativeDumpBecomesANativeCrashEvent() throws Exception {
        Application app = Device.start();
        File dump = new File(Diagnostics.journal.directory, "native/7001-5.dmp");
        Files.write(dump.toPath(), minidump());
        // Exit recording picks up the dump saved in the journal's native directory.
        ExitReporter.recordExits(app, Diagnostics.journal);
        JSONObject crash = Device.event(app, "native.crash");
        assertEquals("breakpad", crash.getString("source"));
        assertEquals(11, crash.getJSONObject("native").getInt("signal"));
        assertEquals("dead", crash.getJSONObject("native").getString("faultAddress"));
        // Recording deletes the file once it has become an event.
        assertFalse(dump.exists());
    }

    /**
     * Builds an exit record for the shadow activity manager, with its trace bytes attached through
     * the Robolectric shadow that backs getTraceInputStream.
     */
    static ApplicationExitInfo exit(int pid, int reason, byte[] trace) {
        ApplicationExitInfo exit = new ApplicationExitInfo();
        exit.setPid(pid);
        exit.setReason(reason);
        exit.setTimestamp(System.currentTimeMillis());
        exit.setProcessName("com.norvovex.loader");
        exit.setDescription("exit " + pid);
        ((ShadowApplicationExitInfo) Shadow.extract(exit)).setTraceInputStream(new ByteArrayInputStream(trace));
        return exit;
    }

    /**
     * Builds a protobuf tombstone from the inside out: each nested message goes into its own
     * buffer and is then embedded as a bytes field of its parent. The top level holds 7003 in
     * fields 5 and 6 and the signal message (11, SIGSEGV, 1) in field 10. Field 16 holds an entry
     * whose field 2 is thread 7003, which has one frame holding 0x1234 and the libc.so path.
     */
    static byte[] tombstone() throws Exception {
        ByteArrayOutputStream signal = new ByteArrayOutputStream(), frame = new ByteArrayOutputStream(),
                thread = new ByteArrayOutputStream(), entry = new ByteArrayOutputStream(), all = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(signal);
        // Each stream is flushed before its buffer is read, because CodedOutputStream buffers its
        // writes.
        out.writeInt32(1, 11); out.writeString(2, "SIGSEGV"); out.writeInt32(3, 1); out.flush();
        out = CodedOutputStream.newInstance(frame);
        out.writeUInt64(1, 0x1234); out.writeString(6, "/system/lib64/libc.so"); out.flush();
        out = CodedOutputStream.newInstance(thread);
        out.writeInt32(1, 7003); out.writeByteArray(4, frame.toByteArray()); out.flush();
        out = CodedOutputStream.newInstance(entry);
        out.writeByteArray(2, thread.toByteArray()); out.flush();
        out = CodedOutputStream.newInstance(all);
        out.writeInt32(5, 7003); out.writeInt32(6, 7003); out.writeByteArray(10, signal.toByteArray());
        out.writeByteArray(16, entry.toByteArray()); out.flush();
        return all.toByteArray();
    }

    @Test
    public void exitHistoryRecordsCrashesAnrsAndNativeCrashesOnce() throws Exception {
        Application app = Device.start();
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        Thread.sleep(5);
        // One exit of each kind: a Java crash with a text trace, an ANR with a thread dump, and a
        // native crash whose trace is the tombstone.
        shadowOf(manager).addApplicationExitInfo(exit(7001, ApplicationExitInfo.REASON_CRASH,
                "java.lang.IllegalStateException: gone\n\tat com.example.Game.run(Game.java:3)\n".getBytes(StandardCharsets.UTF_8)));
        shadowOf(manager).addApplicationExitInfo(exit(7002, ApplicationExitInfo.REASON_ANR,
                "\"main\" prio=5\n  at android.os.MessageQueue.next(Native Method)\n".getBytes(StandardCharsets.UTF_8)));
        shadowOf(manager).addApplicationExitInfo(exit(7003, ApplicationExitInfo.REASON_CRASH_NATIVE, tombstone()));
        assertFalse(ExitReporter.recordExits(app, Diagnostics.journal));
        // The Java crash is journaled as process.exit with its trace and a failure id, and the ANR
        // becomes android.anr.
        JSONObject crash = Device.event(app, "process.exit");
        assertTrue(crash.getString("trace").contains("at com.example.Game.run"));
        assertTrue(crash.has("failure"));
        assertTrue(Device.event(app, "android.anr").has("failure"));
        JSONObject nativeCrash = Device.event(app, "native.crash").getJSONObject("native");
        // The native crash comes from the parsed tombstone: the signal by name, and the frame's
        // file reduced to the library's base name.
        assertEquals("SIGSEGV", nativeCrash.getJSONObject("signal").getString("name"));
        assertEquals("libc.so", nativeCrash.getJSONArray("threads").getJSONObject(0)
                .getJSONArray("frames").getJSONObject(0).getString("file"));
        assertEquals(3, state().getJSONArray("exits").length());
        int count = Device.events(app).size();
        // A second pass over the same history must add no events, so each exit is journaled once.
        ExitReporter.recordExits(app, Diagnostics.journal);
        assertEquals(count, Device.events(app).size());
    }

    @Test
    public void logcatLinesOfTheAppsOtherProcessesAreCaptured() throws Exception {
        Device.installLogcat();
        Application app = Device.start();
        // The runtime's :guest process registers itself as pid 4242.
        int own = Process.myPid();
        // The pid is switched only while the registrar runs, so the state gains an entry for 4242
        // started one second ago; then the test's own pid is restored.
        org.robolectric.shadows.ShadowProcess.setPid(4242);
        Diagnostics.journal.updateState(new ProcessRegistrar(System.currentTimeMillis() - 1000, "loader:4"));
        org.robolectric.shadows.ShadowProcess.setPid(own);
        // Each line gives seconds with six decimals, then pid, thread id, level and "tag:
        // message"; both lines belong to pid 4242.
        double now = System.currentTimeMillis() / 1000.0;
        Files.write(new File(Device.ROOT, "target/logcat.txt").toPath(), String.format(Locale.ROOT,
                "%.6f 4242 4243 E AndroidRuntime: FATAL EXCEPTION: main\n"
                        + "%.6f 4242 4243 V Game: verbose detail\n", now, now).getBytes(StandardCharsets.UTF_8));
        ServiceController<DiagnosticService> service = Robolectric.buildService(DiagnosticService.class).create();
        try {
            // The capture service reads logcat on its own thread, so the test polls for up to 15
            // 000 ms.
            for (long end = System.currentTimeMillis() + 15_000; Device.event(app, "logcat.AndroidRuntime") == null; Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end);
            }
        } finally {
            // Destroying in finally stops the service even when the deadline assertion fails.
            service.destroy();
        }
        // The error line becomes a failure event, while the verbose line from the Game tag is not
        // journaled.
        assertTrue(Device.event(app, "logcat.AndroidRuntime").has("failure"));
        assertNull(Device.event(app, "logcat.Game"));
    }

    @Test
    public void uploadJobMarksAcceptedFailuresSent() throws Exception {
        Device.startServer();
        Application app = Device.start();
        Diagnostics.record("error", "runtime.render", "Lost the surface", null);
        String failure = Device.event(app, "runtime.render").getString("failure");
        DiagnosticJobService job = Robolectric.buildService(DiagnosticJobService.class).create().get();
        // The job is started with null parameters and finishes on its own thread, so the test
        // waits until the shadow reports it finished.
        job.onStartJob(null);
        ShadowJobService shadow = shadowOf(job);
        Device.await(shadow::getIsJobFinished);
        // Once the server accepts the failure, its id is in the sent map and the server log has a
        // failures line listing it.
        assertTrue(state().getJSONObject("sent").has(failure));
        assertTrue(Device.received.stream().anyMatch(line -> line.contains("failures [" + failure + "]")));
    }

    @Test
    public void captureServiceDeliversNewFailuresAsTheJournalGrows() throws Exception {
        Device.startServer();
        Application app = Device.start();
        ServiceController<DiagnosticService> service = Robolectric.buildService(DiagnosticService.class).create();
        try {
            Diagnostics.record("error", "runtime.render", "Lost the surface", null);
            String failure = Device.event(app, "runtime.render").getString("failure");
            // has("sent") is checked first because getJSONObject throws while the map does not yet
            // exist. The service uploads in the background, so this polls for up to 15 000 ms.
            for (long end = System.currentTimeMillis() + 15_000; !(state().has("sent") && state().getJSONObject("sent").has(failure)); Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end);
            }
        } finally {
            service.destroy();
        }
    }
}
