/*
 * Drives BootstrapActivity end to end under Robolectric against a local update server and the
 * device setup from Device. Each test starts the server with the releases it should publish and
 * prepares app files. It then uses Device.await to idle the main looper until the screen reaches
 * an expected state. It checks screen text, the files left in app storage, and the request lines
 * the server logged in Device.received. The last test calls SplashExitListener directly on a built
 * SplashScreenView.
 */
package com.norvovex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.window.SplashScreenView;

import com.norvovex.loader.code.SplashExitListener;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bootstrap screen against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapFlowTest {

    static String title(BootstrapActivity activity) {
        return activity.binding.titleView.getText().toString();
    }

    @Test
    public void updateCheckPreparesTheRuntimeAndStartsItsMainActivity() throws Exception {
        // After --runtime come the package path, then 2.0 and 12, which match the package's
        // version name and code, then 1.
        File runtime = Device.apk("runtime", 12, "2.0", "runtime-12.apk");
        Device.startServer("--runtime", runtime.getPath(), "2.0", "12", "1");
        Application app = Device.start();
        // Sets the running process list before the activity starts.
        Device.runningProcesses(app);
        // Robolectric does not parse downloaded files, so this registers the parsed package and
        // its signers for the paths under runtime/<sha256>/.
        Device.parsesDownload(app, runtime);
        // An old runtime goes once the new one is selected.
        File oldRuntime = new File(app.getFilesDir(), "runtime/" + "0".repeat(64) + "/lib");
        oldRuntime.mkdirs();
        // Only created, not started, so the first status can be read before any result posted to
        // the main looper runs.
        ActivityController<BootstrapActivity> controller = Robolectric.buildActivity(BootstrapActivity.class).create();
        BootstrapActivity activity = controller.get();
        assertEquals("Opening Kuro", title(activity));
        assertEquals("Checking for updates", activity.binding.statusView.getText().toString());
        // visible() attaches the window, and await then idles the main looper until the activity
        // finishes.
        controller.start().resume().visible();
        Device.await(() -> activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.norvovex.runtime.launcher.MainActivity", started.getComponent().getClassName());
        // A selected.json file must exist and a download request must have reached the server. The
        // old release folder as a whole, not only its lib, must be gone.
        assertTrue(new File(app.getFilesDir(), "runtime/selected.json").isFile());
        assertTrue(Device.received.stream().anyMatch(line -> line.startsWith("download ")));
        assertFalse(oldRuntime.getParentFile().exists());
    }

    @Test
    public void requiredLoaderUpdateGoesToReadyToInstall() throws Exception {
        File runtime = Device.apk("runtime", 12, "2.0", "runtime-12.apk");
        File loader = Device.apk("loader", 5, "1.9", "loader-5.apk");
        // --loader publishes a loader release with version name 1.9 and code 5 alongside the
        // runtime.
        Device.startServer("--runtime", runtime.getPath(), "2.0", "12", "1", "--loader", loader.getPath(), "1.9", "5");
        Application app = Device.start();
        // The installed app is given the same signer as the new loader package.
        Device.installedLoaderSignedLike(app, loader);
        Device.parsesDownload(app, loader);
        // Saved loader archives: one as old as this loader goes, a newer one stays.
        File oldLoader = new File(app.getFilesDir(), "runtime/" + "1".repeat(64) + "/loader.apk");
        File newLoader = new File(app.getFilesDir(), "runtime/" + "2".repeat(64) + "/loader.apk");
        oldLoader.getParentFile().mkdirs();
        newLoader.getParentFile().mkdirs();
        // A real loader package at version code 4, so the old folder holds a parseable loader.apk.
        Files.copy(Device.apk("loader", 4, "1.8", "loader-4.apk").toPath(), oldLoader.toPath());
        Files.copy(loader.toPath(), newLoader.toPath());
        // setup() runs create, start, resume and visible in one step.
        ActivityController<BootstrapActivity> controller = Robolectric.buildActivity(BootstrapActivity.class).setup();
        BootstrapActivity activity = controller.get();
        Device.await(() -> title(activity).equals("An update is ready"));
        assertEquals("Update loader", activity.binding.retryButton.getText().toString());
        assertFalse(oldLoader.getParentFile().exists());
        assertTrue(newLoader.exists());
        // The same button, now relabelled, moves on to the install; afterwards exactly one
        // installer session must exist.
        activity.binding.retryButton.performClick();
        Device.await(() -> title(activity).equals("Ready to install"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Android's status asks the user to confirm the install.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Delivers the installer's status through onNewIntent, as Android would.
        controller.newIntent(new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        Intent started;
        // Skips started intents that have no action until the confirmation intent appears.
        do started = shadowOf(activity).getNextStartedActivity(); while (started != null && started.getAction() == null);
        assertEquals(confirm.getAction(), started.getAction());
    }

    @Test
    public void recoveryScreenRetriesTheCheck() throws Exception {
        // With no options nothing is published, so the check ends on the recovery screen with the
        // message below.
        Device.startServer();
        Device.start();
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        Device.await(() -> activity.binding.retryButton.getVisibility() == View.VISIBLE);
        assertEquals("No KuroRuntime is published yet. Please try again later.",
                activity.binding.statusView.getText().toString());
        int generation = activity.generation;
        // The click restarts the check synchronously, so the title and generation change before
        // any idling. await then waits for the server to log a second update check.
        activity.binding.retryButton.performClick();
        assertEquals("Opening Kuro", title(activity));
        assertEquals(generation + 1, activity.generation);
        Device.await(() -> Device.received.stream().filter(line -> line.startsWith("update check")).count() == 2);
    }

    @Test
    public void splashExitMovesTheLogoFromTheSplashIcon() throws Exception {
        Device.startServer();
        Device.start();
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // A 48 px icon inside a 320 by 640 layout gives the listener real sizes to start from.
        SplashScreenView splash = new SplashScreenView.Builder(activity).setIconSize(48)
                .setCenterViewDrawable(new ColorDrawable(0xffe77f70)).build();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splash);
        splash.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        splash.layout(0, 0, 320, 640);
        View logo = activity.binding.iconView;
        assertTrue(logo.getWidth() > 0);
        new SplashExitListener(activity).onSplashScreenExit(splash);
        // The logo starts scaled to the icon, 48 divided by its own width, and shifted toward the
        // icon's place. After 400 ms of main-looper time it is back at scale 1 with no offset, and
        // the splash is gone.
        assertEquals(48f / logo.getWidth(), logo.getScaleX(), 0.001f);
        assertTrue(logo.getTranslationY() != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1f, logo.getScaleX(), 0.001f);
        assertEquals(0f, logo.getTranslationY(), 0.001f);
        assertEquals(View.GONE, splash.getVisibility());
    }
}
