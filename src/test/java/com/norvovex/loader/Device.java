package com.norvovex.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Android's part for the tests and the start example, and the stand-ins from stubs/: the
 * 64-bit arm64-v8a device, its processes and package parsing, the stand-in server and logcat.
 */
final class Device {
    static final File ROOT = new File(System.getProperty("user.dir"));
    static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    static final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    static boolean echo;
    static Process server;
    static int port;

    // The settings point at the stand-in server's port from the start: classes read them once.
    static {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("kuro.updates", "http://127.0.0.1:" + port);
        System.setProperty("kuro.diagnostics", "http://127.0.0.1:" + port + "/api/diagnostics");
    }

    /* Starts the stand-in server, on the same port each time. */
    static void startServer(String... options) throws Exception {
        stopServer();
        received.clear();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/StubServer.java", "--port", Integer.toString(port)));
        command.addAll(List.of(options));
        server = new ProcessBuilder(command).directory(ROOT).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = output.readLine();
        if (first == null || !first.startsWith("listening on ")) throw new IOException("Stub server: " + first);
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    received.add(line);
                    if (echo) System.out.println("[server] " + line);
                }
            } catch (IOException ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /* Runs the main thread until the condition holds, for at most 30 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<JSONObject> events(Application app) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File file = new File(app.getDataDir(), "files/diagnostics/events.jsonl");
        if (file.isFile()) for (String line : Files.readAllLines(file.toPath())) events.add(new JSONObject(line));
        return events;
    }

    static JSONObject event(Application app, String operation) throws Exception {
        for (JSONObject event : events(app)) if (event.getString("operation").equals(operation)) return event;
        return null;
    }

    /* Puts the logcat stand-in where BackgroundCaptureTask runs it. */
    static void installLogcat() throws IOException {
        File logcat = new File("/system/bin/logcat");
        logcat.getParentFile().mkdirs();
        Files.copy(new File(ROOT, "stubs/logcat").toPath(), logcat.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logcat.setExecutable(true);
    }

    /* A stand-in APK from stubs/build-apk.sh, signed with the stand-in keystore. */
    static File apk(String kind, int versionCode, String versionName, String name) throws Exception {
        File directory = new File(ROOT, "target/stub-apks");
        File out = new File(directory, name);
        directory.mkdirs();
        if (!out.isFile()) {
            Process build = new ProcessBuilder("stubs/build-apk.sh", kind, Integer.toString(versionCode),
                    versionName, out.getPath(), new File(directory, "kuro.p12").getPath())
                    .directory(ROOT).redirectErrorStream(true).start();
            String log = new String(build.getInputStream().readAllBytes());
            if (build.waitFor() != 0) throw new IOException("build-apk.sh: " + log);
        }
        return out;
    }

    /*
     * A fresh app start in this test's sandbox: Diagnostics keeps its journal in statics, which
     * outlive Robolectric's per-test application, so they are cleared before onCreate runs again.
     */
    static Application start() {
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // Android's own handler ends a crashed process; here it reports the crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (echo) System.out.println("[android] " + thread.getName() + " crashed: " + error);
            crashes.add(error);
        });
        Diagnostics.journal = null;
        Diagnostics.started = false;
        Diagnostics.buildId = "loader:4";
        Application app = RuntimeEnvironment.getApplication();
        // What Robolectric's own start wrote before the device was set up goes.
        File[] written = new File(app.getDataDir(), "files/diagnostics").listFiles();
        for (int i = 0; written != null && i < written.length; i++) written[i].delete();
        app.onCreate();
        return app;
    }

    /* The processes Android reports as running: the bootstrap and the diagnostics service. */
    static void runningProcesses(Application app) {
        ActivityManager.RunningAppProcessInfo bootstrap = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":bootstrap", android.os.Process.myPid(), null);
        ActivityManager.RunningAppProcessInfo diagnostics = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":diagnostics", android.os.Process.myPid() + 1, null);
        bootstrap.uid = diagnostics.uid = android.os.Process.myUid();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(bootstrap, diagnostics));
    }

    /* Android reports the installed loader as signed with the stand-in keystore's certificate. */
    static void installedLoaderSignedLike(Application app, File apk) throws IOException {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signers(apk);
    }

    /*
     * Android's parse of a package that the app downloads. Robolectric reads manifests but not
     * JAR signatures, so the signers come from the JDK's own JAR verification.
     */
    static void parsesDownload(Application app, File apk) throws Exception {
        PackageManager manager = app.getPackageManager();
        PackageInfo info = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                | PackageManager.GET_PERMISSIONS);
        info.signingInfo = signers(apk);
        String sha = sha256(apk);
        // The app parses the download and, once it is saved, the saved package.
        String kind = info.packageName.substring("com.norvovex.".length());
        for (String name : new String[] {"download.part", kind + ".apk"}) {
            shadowOf(manager).setPackageArchiveInfo(
                    new File(app.getFilesDir(), "runtime/" + sha + "/" + name).getPath(), info);
        }
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static SigningInfo signers(File apk) throws IOException {
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            SigningInfo signers = new SigningInfo();
            try {
                shadowOf(signers).setSignatures(new Signature[] {new Signature(entry.getCertificates()[0].getEncoded())});
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException(e);
            }
            return signers;
        }
    }
}
