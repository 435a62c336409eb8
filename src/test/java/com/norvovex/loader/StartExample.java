/*
 * Runs the app under Robolectric. It asks Device to publish the runtime APK, plus a loader APK
 * when -Dstart=update is given, then starts the application and builds the launcher
 * BootstrapActivity. A polling loop drives the main looper, printing each screen change through
 * printScreen and each new events.jsonl line through printEvents; the fields shown and journalRead
 * carry their progress between calls. The loop ends when the activity starts
 * launcher.MainActivity, or, in update mode, when an intent back to BootstrapActivity carries the
 * install status; only the runtime path then runs the upload job.
 */
package com.norvovex.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.norvovex.loader.code.BootstrapView;
import com.norvovex.loader.diagnostics.DiagnosticJobService;
import com.norvovex.loader.diagnostics.DiagnosticService;
import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;

/**
 * The start: runs the app in Robolectric against the stand-ins and prints what happens.
 * mvn -q test -Dtest=StartExample [-Dstart=update]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Byte offset in events.jsonl up to which lines have been printed; printEvents moves it only
     * past complete lines.
     */
    long journalRead;

    @Test
    public void start() throws Exception {
        // An absent property gives null, so only the exact value "update" selects update mode.
        boolean update = "update".equals(System.getProperty("start"));
        Device.echo = true;
        File runtime = Device.apk("runtime", 12, "2.0", "runtime-12.apk");
        File loader = Device.apk("loader", 5, "1.9", "loader-5.apk");
        if (update) {
            Device.startServer("--runtime", runtime.getPath(), "2.0", "12", "1",
                    "--loader", loader.getPath(), "1.9", "5");
        } else {
            Device.startServer("--runtime", runtime.getPath(), "2.0", "12", "1");
        }
        Device.installLogcat();
        // Android starts the app: DiagnosticApplication from the manifest, then the launcher activity.
        Application app = Device.start();
        Device.runningProcesses(app);
        Device.installedLoaderSignedLike(app, loader);
        Device.parsesDownload(app, update ? loader : runtime);
        File events = new File(app.getDataDir(), "files/diagnostics/events.jsonl");
        // DiagnosticService is built only when start left at least one bound service connection
        // recorded.
        if (!shadowOf(app).getBoundServiceConnections().isEmpty()) {
            System.out.println("[android] creating DiagnosticService, which the app bound");
            Robolectric.buildService(DiagnosticService.class).create();
        }
        // Only create() runs here; start and resume follow once the watchers are attached, so text
        // they set is still caught.
        ActivityController<BootstrapActivity> controller = Robolectric.buildActivity(BootstrapActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        BootstrapActivity activity = controller.get();
        BootstrapView view = activity.binding;
        // Sets shown, so the watcher prints only screens that differ from this first one.
        printScreen(view);
        // Each change of the screen prints once the main-thread task that made it ends.
        TextWatcher watcher = new TextWatcher() {
            // Keeps at most one print task pending, so title, status and button text set within
            // one main-thread task give one line. It stays false if posting fails, letting the
            // next change try again.
            boolean queued;
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (queued) return;
                // At the front of the queue, the print runs right after the current task, before
                // later tasks can change the screen again.
                queued = new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                    queued = false;
                    printScreen(view);
                });
            }
        };
        // One watcher on all three views; a change of the button's visibility alone fires none of
        // them.
        view.titleView.addTextChangedListener(watcher);
        view.statusView.addTextChangedListener(watcher);
        view.retryButton.addTextChangedListener(watcher);
        controller.start().postCreate(null).resume().visible();
        boolean clicked = false;
        // Polls for up to 60 s of wall-clock time, sleeping 20 ms so the app's background threads
        // can progress. If neither break is reached, the method still goes on to the upload job
        // and cleanup.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            printEvents(events);
            // Each started intent is taken from the shadow's queue once, and both checks below
            // test this same one.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().endsWith("launcher.MainActivity")) {
                System.out.println("[android] started " + started.getComponent().getClassName());
                runtimeStandIn(runtime);
                break;
            }
            // clicked turns true only when performClick reports a listener ran, so otherwise the
            // click is tried again on the next pass.
            if (update && !clicked && "Update loader".contentEquals(view.retryButton.getText())) {
                System.out.println("[user] clicks \"Update loader\"");
                clicked = view.retryButton.performClick();
            }
            // The committed session's status comes back to the activity that the app named.
            if (started != null && started.getComponent().getClassName().equals(BootstrapActivity.class.getName())) {
                for (PackageInstaller.SessionInfo session : app.getPackageManager().getPackageInstaller().getAllSessions()) {
                    System.out.println("[android] install session " + session.getSessionId() + " for "
                            + session.getAppPackageName() + " committed; Android asks the user to confirm");
                }
                // Redelivers the committed session's status through onNewIntent as
                // STATUS_PENDING_USER_ACTION with a confirm intent; the next line prints the
                // action of what the activity then starts.
                controller.newIntent(new Intent(started)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
                System.out.println("[android] started " + shadowOf(activity).getNextStartedActivity().getAction());
                break;
            }
        }
        // Runs only on the runtime path, after runtimeStandIn has recorded its error.
        if (!update) runUploadJob(app, events);
        // Picks up lines written after the loop's last pass.
        printEvents(events);
        Device.server.destroy();
    }

    /**
     * Starts empty, and every screen contains " | ", so the first printScreen call always prints.
     */
    String shown = "";

    void printScreen(BootstrapView view) {
        // Gives e.g. "title | status | [Update loader]"; the bracketed part appears only while the
        // button is VISIBLE.
        String screen = view.titleView.getText() + " | " + view.statusView.getText()
                + (view.retryButton.getVisibility() == View.VISIBLE ? " | [" + view.retryButton.getText() + "]" : "");
        // The assignment inside the print updates shown, so watcher calls that change nothing
        // print nothing.
        if (!screen.equals(shown)) System.out.println("[screen] " + (shown = screen));
    }

    /* The runtime has no code here; its stand-in makes the calls that the runtime makes. */
    static void runtimeStandIn(File runtime) throws Exception {
        System.out.println("[runtime stand-in] setRuntimeIdentity, then records an error");
        Diagnostics.setRuntimeIdentity(Device.sha256(runtime), "stand-in runtime 2.0 (12)");
        Diagnostics.record("error", "runtime.start", "The stand-in runtime has no game to start", null);
    }

    /* Android runs the upload job that the app scheduled. */
    void runUploadJob(Application app, File events) throws Exception {
        // getPendingJob gives null when no job with that id is scheduled.
        System.out.println("[android] pending job: " + app.getSystemService(JobScheduler.class).getPendingJob(7301));
        DiagnosticJobService job = Robolectric.buildService(DiagnosticJobService.class).create().get();
        // Called directly with null parameters; the loop below waits for the job to report
        // finished.
        job.onStartJob(null);
        ShadowJobService shadow = shadowOf(job);
        // Stops once the job is finished or after 30 s, idling the main looper for callbacks the
        // job posts.
        for (long end = System.currentTimeMillis() + 30_000; !shadow.getIsJobFinished()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            printEvents(events);
        }
        System.out.println("[android] upload job finished " + shadow.getIsJobFinished()
                + ", reschedule " + shadow.getIsRescheduleNeeded());
        // optJSONObject gives null when "sent" is missing or not an object.
        System.out.println("[state.json] sent " + Diagnostics.journal.readStateLocked().optJSONObject("sent"));
    }

    void printEvents(File events) throws Exception {
        // Nothing to do while the file is absent or has no bytes past journalRead.
        if (!events.isFile() || events.length() <= journalRead) return;
        byte[] all = Files.readAllBytes(events.toPath());
        // Decoding from journalRead is sound because it always lies just after a '\n', a character
        // boundary in UTF-8.
        String text = new String(all, (int) journalRead, all.length - (int) journalRead, "UTF-8");
        int last = text.lastIndexOf('\n');
        // Text without a newline is a line still being written; it waits for a later call.
        if (last < 0) return;
        for (String line : text.substring(0, last).split("\n")) System.out.println("[events.jsonl] " + line);
        // Advances by bytes, not chars: for new text "é\nx" last is 1, so the offset grows by 3 (é
        // is two bytes) and "x" is read again next time.
        journalRead += text.substring(0, last + 1).getBytes("UTF-8").length;
    }
}
