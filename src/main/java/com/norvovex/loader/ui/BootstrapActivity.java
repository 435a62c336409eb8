/*
 * Runs the launcher screen. onCreate shows the checking status and queues an UpdateCheckTask on a
 * single background thread, and results return to the UI through postToUi tagged with a generation
 * number. startUpdateCheck and onDestroy both increment generation, so work queued earlier carries
 * an older number. The show methods switch the screen between checking, progress and recovery
 * states. installUpdate hands the downloaded package to PackageInstaller, and launchMainActivity
 * starts the runtime's main activity and closes this one; onResume calls it when pendingLaunch is
 * set.
 */
package com.norvovex.loader.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.norvovex.loader.code.BootstrapView;
import com.norvovex.loader.code.ButtonClickListener;
import com.norvovex.loader.code.LoaderUpdateTask;
import com.norvovex.loader.code.NativeDumpParser;
import com.norvovex.loader.code.ReleaseInfo;
import com.norvovex.loader.code.SplashExitListener;
import com.norvovex.loader.code.UpdateCheckTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher screen: checks for updates, prepares the runtime and starts it.
 */
public final class BootstrapActivity extends Activity {
    public static final int DEFAULT_STATE = 0;

    /**
     * A single thread, so queued checks run one after another and never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile int generation;
    public ReleaseInfo release;
    public BootstrapView binding;
    public boolean visible;
    public boolean resumed;
    public boolean pendingLaunch;
    public File updateApk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = new BootstrapView(this);
        setContentView(binding);
        if (Build.VERSION.SDK_INT >= 31) {
            // The splash screen API exists only from API level 31, so older versions skip the exit
            // listener.
            getSplashScreen().setOnExitAnimationListener(new SplashExitListener(this));
        }
        // Started here rather than in onStart, so a check runs once per created activity and not
        // each time it returns to the foreground.
        startUpdateCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // The ring animates only while the screen is visible; onStop turns this off so the ring
        // stops requesting frames.
        binding.iconView.setRunning(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Runs a launch that was deferred while the activity was not resumed; launchMainActivity
        // clears the flag first.
        if (pendingLaunch) launchMainActivity();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        visible = false;
        binding.iconView.setRunning(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Work still running for this screen goes stale.
        generation++;
        // shutdown accepts no new tasks but lets a running one finish; anything that task posts
        // back carries an older generation.
        executor.shutdown();
        super.onDestroy();
    }

    /* The installer reports back here; Android asks the user to confirm the update. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing status reads as 0, which is not STATUS_PENDING_USER_ACTION, so such intents
        // start nothing.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The extra holds the system's confirmation intent, and starting it shows the install
            // prompt.
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }

    public void startUpdateCheck() {
        // Incremented before the task is queued, so the task gets the new value and results from
        // earlier checks carry a smaller one.
        generation++;
        showStatus("Opening Kuro", "Checking for updates");
        executor.execute(new UpdateCheckTask(this, generation));
    }

    public void showStatus(String title, String status) {
        binding.titleView.setText(title);
        binding.statusView.setText(status);
        binding.retryButton.setVisibility(View.INVISIBLE);
        // -1 selects the turning arc, which moves only while the screen is visible.
        binding.iconView.setProgress(-1);
        binding.iconView.setRunning(visible);
    }

    public void showProgress(int percent, String message) {
        binding.statusView.setText(message);
        binding.iconView.setProgress(percent);
    }

    public void showRecovery(String message) {
        binding.titleView.setText("Kuro could not open");
        binding.statusView.setText(message);
        // 0 draws an empty track, and with running false the ring stops redrawing.
        binding.iconView.setProgress(0);
        binding.iconView.setRunning(false);
        binding.retryButton.setText("Try again");
        binding.retryButton.setVisibility(View.VISIBLE);
        // Replaces any earlier click listener on the shared button.
        binding.retryButton.setOnClickListener(new ButtonClickListener(this, 1));
    }

    public void postToUi(int generation, Runnable action) {
        runOnUiThread(new LoaderUpdateTask(this, generation, action));
    }

    public void installUpdate() {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        try {
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The package is written under one name with its full length declared, and fsync
                // flushes it before commit.
                try (OutputStream output = session.openWrite("loader.apk", 0, updateApk.length())) {
                    Files.copy(updateApk.toPath(), output);
                    session.fsync(output);
                }
                Intent status = new Intent(this, BootstrapActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // With SINGLE_TOP the result returns to this activity through onNewIntent while it
                // is on top. The session id as request code keeps each session's PendingIntent
                // distinct, and FLAG_MUTABLE lets the installer add the status extras.
                session.commit(PendingIntent.getActivity(this, sessionId, status,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            // Any IOException or runtime exception from creating, writing or committing the
            // session ends on the recovery screen.
            showRecovery(NativeDumpParser.describeError(e));
        }
    }

    public void launchMainActivity() {
        pendingLaunch = false;
        // Starts the activity by class name in this package, and finish removes this screen from
        // the back stack.
        startActivity(new Intent().setClassName(getPackageName(),
                "com.norvovex.runtime.launcher.MainActivity"));
        finish();
    }
}
