/*
 * Checks the rules beneath the diagnostics and update jobs: signed envelopes, update-reply limits,
 * release metadata, runtime APK installation, journal trimming and snapshots, and failure ids. It
 * also covers the uploader's pause and receipt handling, delivery backoff, text redaction and
 * classification, and the parsers' refusal of malformed input. A loopback HttpServer on
 * Device.port answers fixed replies; serve creates it on first use and stop shuts it after each
 * test. sign builds envelopes with the key file under Device.ROOT, and the release, parsed, zip
 * and record helpers build the fixtures. Many checks expect an exception with an exact message.
 */
package com.norvovex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.norvovex.loader.code.DiagnosticDeliveryTask;
import com.norvovex.loader.code.DiagnosticStore;
import com.norvovex.loader.code.DiagnosticsUploader;
import com.norvovex.loader.code.DiagnosticsUtil;
import com.norvovex.loader.code.NativeDumpParser;
import com.norvovex.loader.code.ProtoException;
import com.norvovex.loader.code.ReleaseInfo;
import com.norvovex.loader.code.RuntimeInstaller;
import com.norvovex.loader.code.TombstoneParser;
import com.norvovex.loader.code.UpdateChecker;
import com.norvovex.loader.diagnostics.DiagnosticService;
import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The rules that the jobs rest on, where a fault would pass the job tests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Created by serve on first use and shared by every context a test registers; null while no
     * server is running.
     */
    HttpServer server;

    @After
    public void stop() {
        // Stops with no grace period for open exchanges.
        if (server != null) server.stop(0);
    }

    /* Answers each path with a fixed status and body, on the port that the settings name. */
    void serve(String path, int status, String body) throws Exception {
        // Device.stopServer runs first; this server then binds Device.port on loopback with a
        // backlog of 8.
        Device.stopServer();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Device.port), 8);
            server.start();
        }
        // HttpServer refuses a second context on a path already registered, so tests remove the
        // old context before serving that path again.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For 404 a length of -1 tells HttpServer that no body follows, so nothing is written.
            exchange.sendResponseHeaders(status, status == 404 ? -1 : bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (status != 404) output.write(bytes);
            }
        });
    }

    /**
     * The signed text is a fixed prefix, the version, "/2" and a newline, followed by the payload.
     * It is signed with SHA256withECDSA under the PKCS#8 EC key read from the key file. The
     * envelope joins KS2, the payload and the signature with dots, both in URL-safe Base64 without
     * padding.
     */
    static String sign(String json, String version) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder()
                .decode(Files.readString(new File(Device.ROOT, "stubs/update-server.key").toPath()).trim()))));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = encoder.encodeToString(json.getBytes(StandardCharsets.UTF_8));
        signer.update(("Kuro/" + version + "/2\n" + payload).getBytes(StandardCharsets.US_ASCII));
        return "KS2." + payload + "." + encoder.encodeToString(signer.sign());
    }

    /**
     * Release metadata in the accepted shape; tests change one field at a time to get each
     * refusal.
     */
    static JSONObject release(String kind, String sha256, long size) throws Exception {
        return new JSONObject().put("format", 1).put("kind", kind).put("packageName", "com.norvovex." + kind)
                .put("sha256", sha256).put("versionName", "2.0").put("versionCode", 12).put("size", size)
                .put("minLoaderVersion", 1);
    }

    @Test
    public void signedRepliesAreChecked() throws Exception {
        // A valid envelope checked for version 1.8 yields the payload bytes unchanged.
        String good = sign("{\"nonce\":\"n\"}", "1.8");
        assertEquals("{\"nonce\":\"n\"}", new String(TombstoneParser.verifySignedResponse(good, "1.8",
                com.norvovex.loader.security.AppTrust.SERVER_KEY), StandardCharsets.UTF_8));
        String otherPayload = sign("{\"nonce\":\"m\"}", "1.8");
        // Each must fail: a signature taken from another payload, an envelope signed for 1.9 but
        // checked as 1.8, the KS1 prefix, a fourth dot-separated part, and a 4 194 304-character
        // payload, which is 4 MiB.
        String[] bad = {
            good.substring(0, good.lastIndexOf('.')) + otherPayload.substring(otherPayload.lastIndexOf('.')),
            sign("{\"nonce\":\"n\"}", "1.9"), "KS1" + good.substring(3), good + ".x", "KS2." + "a".repeat(4_194_304)};
        for (String envelope : bad) {
            assertThrows(GeneralSecurityException.class, () -> TombstoneParser.verifySignedResponse(envelope, "1.8",
                    com.norvovex.loader.security.AppTrust.SERVER_KEY));
        }
        Application app = Device.start();
        // A reply made for another request, and one over 64 KiB.
        serve("/api/app/current", 200, new JSONObject().put("signed", sign("{\"nonce\":\"other\"}", "1.8")).toString());
        // A signed reply whose nonce is not the one the checker sent is refused.
        IOException other = assertThrows(IOException.class, () -> new UpdateChecker(app).fetchCurrent());
        assertEquals("The update response belongs to another request.", other.getMessage());
        server.removeContext("/api/app/current");
        // 70 000 characters is over the 64 KiB limit of 65 536 bytes.
        serve("/api/app/current", 200, "{\"signed\":\"" + "a".repeat(70_000) + "\"}");
        assertEquals("The update server reply is too large.",
                assertThrows(IOException.class, () -> new UpdateChecker(app).fetchCurrent()).getMessage());
        // A loader release offered as the runtime.
        server.removeContext("/api/app/current");
        String loader = new JSONObject().put("proof", sign(release("loader", "ab".repeat(32), 10).toString(), "1.8")).toString();
        server.createContext("/api/app/current", exchange -> {
            // Echoes the nonce from the query, so the reply passes the nonce check and reaches the
            // release-kind check.
            String nonce = exchange.getRequestURI().getQuery().substring("nonce=".length());
            try {
                byte[] body = new JSONObject().put("signed", sign("{\"nonce\":\"" + nonce
                        + "\",\"loader\":null,\"runtime\":" + loader + "}", "1.8")).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure while signing ends the exchange with a 500 and no body.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // The bootstrap activity runs the update check itself and shows the refusal in its status
        // view.
        Device.await(() -> activity.binding.statusView.getText().toString().equals("The server returned the wrong release type."));
    }

    @Test
    public void releaseInformationIsChecked() throws Exception {
        // Lowercase 64-character hex is the accepted digest shape.
        String sha = "ab".repeat(32);
        assertEquals("runtime", new ReleaseInfo(release("runtime", sha, 10)).kind);
        // Each breaks one rule: format 2, size 3, uppercase hex, the loader's package name for a
        // runtime, the kind game, minLoaderVersion 0, and an empty versionName.
        JSONObject[] bad = {release("runtime", sha, 10).put("format", 2), release("runtime", sha, 3),
            release("runtime", sha.toUpperCase(), 10), release("runtime", sha, 10).put("packageName", "com.norvovex.loader"),
            release("game", sha, 10).put("packageName", "com.norvovex.game"), release("runtime", sha, 10).put("minLoaderVersion", 0),
            release("runtime", sha, 10).put("versionName", "")};
        for (JSONObject json : bad) assertThrows(IOException.class, () -> new ReleaseInfo(json));
        // The proof is an envelope signed for 1.8 around the release JSON.
        JSONObject proof = new JSONObject().put("proof", sign(release("runtime", sha, 10).toString(), "1.8"));
        assertEquals(sha, ReleaseInfo.fromSignedProof(proof).sha256);
        // put changes proof in place; with 16 KiB of padding beside the proof, the object must be
        // refused.
        assertThrows(IOException.class, () -> ReleaseInfo.fromSignedProof(proof.put("padding", "x".repeat(16 * 1024))));
    }

    /**
     * Writes a zip whose entries each hold their own name as content.
     */
    static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /* A runtime release for the APK, and the package that Android parses from it. */
    static ReleaseInfo parsed(Application app, File apk, String applicationClass, String activity, String permission)
            throws Exception {
        // Registers this package info for the APK's path, so getPackageArchiveInfo on that path
        // returns it; the release then carries the file's real SHA-256 and length.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.norvovex.runtime";
        info.versionName = "2.0";
        info.setLongVersionCode(12);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.className = applicationClass;
        info.applicationInfo.processName = "com.norvovex.runtime";
        ActivityInfo component = new ActivityInfo();
        component.name = activity;
        component.packageName = "com.norvovex.runtime";
        component.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {component};
        info.requestedPermissions = new String[] {permission};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        return new ReleaseInfo(release("runtime", Device.sha256(apk), apk.length()));
    }

    @Test
    public void runtimeInstallerChecksPackagesLibrariesAndSelection() throws Exception {
        Application app = Device.start();
        RuntimeInstaller installer = new RuntimeInstaller(app);
        File directory = app.getCacheDir();
        String main = "com.norvovex.runtime.launcher.MainActivity", launcher = "com.norvovex.runtime.launcher.LauncherApplication";
        // The good APK has two libraries under lib/arm64-v8a.
        File good = zip(new File(directory, "good.apk"), "lib/arm64-v8a/libkuro.so", "lib/arm64-v8a/libextra.so");
        ReleaseInfo release = parsed(app, good, launcher, main, "android.permission.INTERNET");
        installer.installRuntime(release, good);
        // Both libraries are extracted into the release's lib directory; the listing is sorted
        // because File.list gives no order.
        assertEquals(Arrays.asList("libextra.so", "libkuro.so"),
                Arrays.asList(new File(installer.runtimeDirFor(release), "lib").list()).stream().sorted().toList());
        installer.selectRuntime(release);
        // Selecting saves selected.json with the release's hash.
        assertEquals(release.sha256, installer.loadSelection().getString("hash"));
        Files.writeString(new File(installer.runtimeDir, "selected.json").toPath(), "{broken");
        // A corrupt selection file reads back as an empty object instead of throwing.
        assertEquals(0, installer.loadSelection().length());

        // Columns are APK file, application class, activity, permission and library entry. Each
        // row changes one of these from the good package: another activity, the CAMERA permission,
        // another application class, a space in the library name, or the library only under
        // armeabi-v7a. messages lists the matching refusals in the same order.
        String[][] refused = {
            {"component.apk", launcher, "com.norvovex.runtime.Other", "android.permission.INTERNET", "lib/arm64-v8a/libkuro.so"},
            {"permission.apk", launcher, main, "android.permission.CAMERA", "lib/arm64-v8a/libkuro.so"},
            {"contract.apk", "com.example.App", main, "android.permission.INTERNET", "lib/arm64-v8a/libkuro.so"},
            {"name.apk", launcher, main, "android.permission.INTERNET", "lib/arm64-v8a/lib kuro.so"},
            {"missing.apk", launcher, main, "android.permission.INTERNET", "lib/armeabi-v7a/libkuro.so"}};
        String[] messages = {"Update KuroLoader first. This runtime requires another Android component.",
            "Update KuroLoader first. This runtime requires another Android permission.",
            "This runtime uses an unsupported startup contract.", "The runtime contains an invalid native library.",
            "This runtime does not contain its ARM64 native library."};
        for (int i = 0; i < refused.length; i++) {
            File apk = zip(new File(directory, refused[i][0]), refused[i][4]);
            ReleaseInfo other = parsed(app, apk, refused[i][1], refused[i][2], refused[i][3]);
            assertEquals(messages[i], assertThrows(IOException.class, () -> installer.installRuntime(other, apk)).getMessage());
        }
        // With x86_64 as the only 64-bit ABI, even the good release is refused for the device.
        ShadowBuild.setSupported64BitAbis(new String[] {"x86_64"});
        assertEquals("KuroRuntime requires a 64-bit ARM Android device.",
                assertThrows(IOException.class, () -> installer.installRuntime(release, good)).getMessage());
    }

    /**
     * A journal line for the loader build, with a failure field only when one is given.
     */
    static JSONObject record(String operation, String failure) throws Exception {
        JSONObject record = new JSONObject().put("build", "loader:4").put("operation", operation).put("message", "m");
        return failure == null ? record : record.put("failure", failure);
    }

    @Test
    public void journalTrimsSnapshotsAndFingerprints() throws Exception {
        String a = "a".repeat(64), b = "b".repeat(64);
        // Five lines: info, failure a, failure b, info, and a line that is not JSON.
        byte[] lines = (record("info", null) + "\n" + record("error", a) + "\n" + record("error", b) + "\n"
                + record("info", null) + "\nnot json\n").getBytes(StandardCharsets.UTF_8);
        // Reported lines go first, then pending ones, oldest first.
        int pendingLine = (record("error", b) + "\n").length();
        String trimmed = new String(DiagnosticStore.trimJournal(lines, pendingLine, new JSONObject().put(a, 1)), StandardCharsets.UTF_8);
        assertFalse(trimmed.contains(a));
        assertTrue(trimmed.contains(b));
        assertEquals(1, trimmed.split("\n").length);

        DiagnosticStore store = new DiagnosticStore(Files.createTempDirectory("journal").toFile());
        // Twenty distinct failures f0 to f19, then a repeat of f0 and an info-level logcat line
        // from the Game tag.
        for (int i = 0; i < 20; i++) store.appendEvent(record("error", DiagnosticsUtil.sha256Hex("f" + i)));
        store.appendEvent(record("error", DiagnosticsUtil.sha256Hex("f0")));
        store.appendEvent(record("logcat.Game", DiagnosticsUtil.sha256Hex("noise")).put("level", "I"));
        // Appending turns each failure into an occurrence id; a repeat in one process keeps its id.
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(store.journalFile.toPath())) ids.add(new JSONObject(line).getString("failure"));
        // The repeat of f0, at index 20, reuses index 0's id.
        assertEquals(ids.get(0), ids.get(20));
        // Marks the failure at index 1 as sent.
        store.updateState(state -> state.put("sent", new JSONObject().put(ids.get(1), 1)));
        UpdateChecker snapshot = store.buildSnapshot();
        org.json.JSONArray failures = (org.json.JSONArray) snapshot.failures;
        // The snapshot holds 16 failures, oldest first, and skips the sent one, so index 0 is
        // followed by index 2.
        assertEquals(16, failures.length());
        assertEquals(ids.get(0), failures.getJSONObject(0).getString("id"));
        assertEquals(ids.get(2), failures.getJSONObject(1).getString("id"));
        // Two snapshots of unchanged data give the same store value.
        assertEquals(snapshot.store, store.buildSnapshot().store);

        // The same failure in one build gives one id; another build or message gives another.
        String id = DiagnosticsUtil.buildCrashRecord("loader:4", "p", "op", "Timed out after pid 12", null, true).getString("failure");
        // Neither the pid digits in the message (12 against 99) nor the second argument (p against
        // q) changes the id. With the last argument false, the record gets no failure field.
        assertEquals(id, DiagnosticsUtil.buildCrashRecord("loader:4", "q", "op", "Timed out after pid 99", null, true).getString("failure"));
        assertFalse(id.equals(DiagnosticsUtil.buildCrashRecord("loader:5", "p", "op", "Timed out after pid 12", null, true).getString("failure")));
        assertFalse(DiagnosticsUtil.buildCrashRecord("loader:4", "p", "op", "m", null, false).has("failure"));
    }

    @Test
    public void uploaderPausesChecksReceiptsAndPostsAfter404() throws Exception {
        Device.start();
        DiagnosticStore store = Diagnostics.journal;
        DiagnosticsUploader uploader = new DiagnosticsUploader();
        // With nothing pending, an upload reports success.
        assertTrue(uploader.uploadDiagnostics(store));
        Diagnostics.record("error", "runtime.render", "Lost the surface", null);
        // A pause ending 90 000 ms ahead stops the upload, and the uploader reports a pause of 60
        // 000 ms.
        store.updateState(state -> state.put("logsPausedUntil", System.currentTimeMillis() + 90_000));
        assertFalse(uploader.uploadDiagnostics(store));
        assertEquals(60_000, uploader.pauseMillis);
        store.updateState(state -> state.remove("logsPausedUntil"));

        // A reply with receiveLogs false stops the upload and saves a pause ending more than 50 s
        // ahead.
        serve("/api/diagnostics", 200, "{\"receiveLogs\":false}");
        assertFalse(uploader.uploadDiagnostics(store));
        assertTrue(store.readStateLocked().getLong("logsPausedUntil") > System.currentTimeMillis() + 50_000);
        store.updateState(state -> state.remove("logsPausedUntil"));

        server.removeContext("/api/diagnostics");
        // GET answers 404, and the POST's receipt names another id with nothing accepted. The
        // uploader must throw and leave the sent map unset.
        server.createContext("/api/diagnostics", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getRequestBody().readAllBytes();
            byte[] reply = "{\"id\":\"another\",\"accepted\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        assertEquals("The diagnostics receipt does not match.",
                assertThrows(IOException.class, () -> uploader.uploadDiagnostics(store)).getMessage());
        assertFalse(store.readStateLocked().has("sent"));
    }

    @Test
    public void deliveryBacksOffUntilTheHourCap() throws Exception {
        Device.start();
        Diagnostics.record("error", "runtime.render", "Lost the surface", null);
        serve("/api/diagnostics", 500, "{}");
        // The context is registered and the server stopped at once, so each delivery attempt fails
        // to connect; the field is nulled so stop does not shut it again.
        server.stop(0);
        server = null;
        DiagnosticService service = Robolectric.buildService(DiagnosticService.class).get();
        DiagnosticDeliveryTask task = new DiagnosticDeliveryTask(service, 1);
        task.run();
        // The first failure sets one retry and schedules the next attempt 60 000 ms after the
        // clock's current elapsed time.
        assertEquals(1, service.retryCount);
        assertEquals(SystemClock.elapsedRealtime() + 60_000, service.nextReloadTime);
        // After nine failures in all, the count reads 7 and the delay reaches the one-hour cap of
        // 3 600 000 ms.
        for (int i = 0; i < 8; i++) task.run();
        assertEquals(7, service.retryCount);
        assertEquals(SystemClock.elapsedRealtime() + 3_600_000, service.nextReloadTime);
        // A pause ending 20 s ahead resets the retry count and puts the next attempt more than 15
        // s away.
        Diagnostics.journal.updateState(state -> state.put("logsPausedUntil", System.currentTimeMillis() + 20_000));
        task.run();
        assertEquals(0, service.retryCount);
        assertTrue(service.nextReloadTime - SystemClock.elapsedRealtime() > 15_000);
    }

    @Test
    public void textRulesRedactClassifyAndFilter() throws Exception {
        // At a limit of 200 characters, a password value, an email address, a URL and a
        // 20-character hex id are replaced by their placeholders.
        assertEquals("password=[redacted] mail [email] at [url] id [identifier]", DiagnosticsUtil.redact(200,
                "password=hunter2 mail a.b@example.com at https://x.example/p id 0123456789abcdef0123"));
        // Longer text is cut to the given limit, here 500 characters down to 120.
        assertEquals(120, DiagnosticsUtil.redact(120, "x".repeat(500)).length());
        // For updates.check, a socket timeout is only a warning, even as the cause of a wrapping
        // IOException. An SSL error there, or a timeout in another operation, stays an error.
        assertEquals("warning", DiagnosticsUtil.classifyLevel("error", "updates.check",
                new IOException("wrapped", new SocketTimeoutException())));
        assertEquals("error", DiagnosticsUtil.classifyLevel("error", "updates.check", new SSLException("bad")));
        assertEquals("error", DiagnosticsUtil.classifyLevel("error", "runtime.render", new SocketTimeoutException()));
        // Noise depends on level and tag: the fatal AndroidRuntime line at E and any F line under
        // the pool tag are noise. An error from the diagnostics tag, or the same fatal message at
        // I, is not.
        assertTrue(DiagnosticsUtil.isKnownNoise("E", "AndroidRuntime", "FATAL EXCEPTION: main"));
        assertTrue(DiagnosticsUtil.isKnownNoise("F", "KuroPool", "anything"));
        assertFalse(DiagnosticsUtil.isKnownNoise("E", "KuroDiagnostics", "anything"));
        assertFalse(DiagnosticsUtil.isKnownNoise("I", "AndroidRuntime", "FATAL EXCEPTION: main"));
        String guest = "com.norvovex.loader:guest";
        // With the time at 5000, the main process is not reported and the guest with 7 and 400 is.
        // An expectedExitAt of 1000 suppresses the guest with 7 and 100. With 2 and 400, the guest
        // is reported only when the state shows a resumed activity at 4000.
        assertFalse(DiagnosticsUtil.shouldReport("com.norvovex.loader", 7, 100, null, null, 5000));
        assertTrue(DiagnosticsUtil.shouldReport(guest, 7, 400, null, null, 5000));
        assertFalse(DiagnosticsUtil.shouldReport(guest, 7, 100, null, new JSONObject().put("expectedExitAt", 1000), 5000));
        assertFalse(DiagnosticsUtil.shouldReport(guest, 2, 400, null, null, 5000));
        assertTrue(DiagnosticsUtil.shouldReport(guest, 2, 400, null,
                new JSONObject().put("activityStage", "resume").put("activityAt", 4000), 5000));
    }

    @Test
    public void parsersRefuseMalformedInput() throws Exception {
        // A short three-byte input is refused with ProtoException.
        assertThrows(ProtoException.class, () -> TombstoneParser.parseTombstone(new byte[] {82, 10, 8}));
        byte[] tombstone = DiagnosticsJobsTest.tombstone();
        // Two zero bytes after a complete tombstone mark the result truncated, yet the thread read
        // before them is kept.
        JSONObject truncated = TombstoneParser.parseTombstone(Arrays.copyOf(tombstone, tombstone.length + 2));
        assertTrue(truncated.getBoolean("truncated"));
        assertEquals(1, truncated.getJSONArray("threads").length());
        byte[] dump = DiagnosticsJobsTest.minidump();
        // The untouched dump parses, and each bad copy below changes one thing.
        assertEquals(11, NativeDumpParser.parseNativeDump(dump.clone()).getInt("signal"));
        byte[] header = dump.clone();
        // Changes the first byte of the fixed header value.
        header[0] = 0;
        byte[] range = dump.clone();
        // Byte 40 is the low byte of the first directory entry's offset, so 80 becomes 250; 250
        // plus the stream's 168 bytes runs past the 260-byte end.
        range[40] = (byte) 250;
        // The 200-byte copy ends inside the first stream, which needs bytes up to 248.
        for (byte[] bad : new byte[][] {header, range, Arrays.copyOf(dump, 200)}) {
            assertThrows(IOException.class, () -> NativeDumpParser.parseNativeDump(bad));
        }
    }
}
