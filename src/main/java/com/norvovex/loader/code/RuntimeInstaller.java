/*
 * Verifies a staged release APK against its release metadata and the installed loader, then
 * extracts its 64-bit ARM native libraries into a per-release directory under the app's files.
 * installRuntime runs verifyPackage first, then unpacks the libraries and writes release.json
 * last. selectRuntime and loadSelection keep the chosen release hash in selected.json. Saved files
 * go through AtomicFile so a failed write leaves the previous copy readable. The static helpers
 * check file size and hash, compare declared components and cap how much saved text is read.
 */
package com.norvovex.loader.code;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import com.norvovex.loader.security.AppTrust;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeInstaller {
    private static final String ABI = "arm64-v8a";
    private static final int MAX_RUNTIME_LIBS = 256;
    private static final int MAX_TEXT_BYTES = 32 * 1024;
    /**
     * This limit applies to the total bytes of all extracted libraries combined, not to each
     * entry.
     */
    private static final long MAX_ENTRY_BYTES = 512L * 1024 * 1024;

    public final Context context;
    public final File runtimeDir;

    public RuntimeInstaller(Context context) throws IOException {
        this.context = context;
        runtimeDir = new File(context.getFilesDir(), "runtime");
        Files.createDirectories(runtimeDir.toPath());
    }

    /**
     * Each release gets its own directory named by its hash, so releases never share library
     * files.
     */
    public final File runtimeDirFor(ReleaseInfo release) throws IOException {
        final File directory = new File(runtimeDir, release.sha256);
        Files.createDirectories(directory.toPath());
        return directory;
    }

    public final void installRuntime(ReleaseInfo release, File stagedApk) throws IOException {
        // Both the running process and the device must support 64-bit ARM; either failing stops
        // the install before anything is written.
        if (!android.os.Process.is64Bit() || !Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains(ABI)) {
            throw new IOException("KuroRuntime requires a 64-bit ARM Android device.");
        }
        verifyPackage(release, stagedApk);
        File directory = runtimeDirFor(release);
        File nativeDir = new File(directory, "lib");
        Files.createDirectories(nativeDir.toPath());
        HashSet<String> extracted = new HashSet<>();
        long uncompressedBytes = 0;
        try (ZipFile package_ = new ZipFile(stagedApk)) {
            Enumeration<? extends ZipEntry> entries = package_.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Only files directly under the ABI folder are taken; other ABIs, resources and
                // directory entries are skipped.
                if (!entryName.startsWith("lib/" + ABI + '/') || entry.isDirectory()) continue;
                String name = entryName.substring("lib/".length() + ABI.length() + 1);
                // The name pattern has no slash, so an entry in a nested folder such as
                // lib/arm64-v8a/x/y.so fails here and aborts the install. A duplicate name fails
                // the set add, and the 257th distinct library exceeds the cap.
                if (!name.matches("[A-Za-z0-9_.+-]+\\.so") || !extracted.add(name)
                        || extracted.size() > MAX_RUNTIME_LIBS) {
                    throw new IOException("The runtime contains an invalid native library.");
                }
                File output = new File(nativeDir, name);
                // Writing to a .part file and renaming only after a full, synced copy means a
                // crash never leaves a half-written library under its final name.
                File partial = new File(nativeDir, name + ".part");
                Files.deleteIfExists(partial.toPath());
                try (InputStream input = package_.getInputStream(entry);
                     FileOutputStream fileOutput = new FileOutputStream(partial)) {
                    // The file is marked read-only right after it is opened; the already open
                    // stream keeps writing to it.
                    if (!partial.setReadOnly()) {
                        throw new IOException("Could not protect the runtime library.");
                    }
                    byte[] buffer = new byte[65536];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        // The counter is shared across the loop over entries, so for example two
                        // 300 MiB libraries fail on the second one once the running total passes
                        // 512 MiB.
                        uncompressedBytes += length;
                        if (uncompressedBytes > MAX_ENTRY_BYTES) {
                            throw new IOException("The runtime expands beyond its storage limit.");
                        }
                        fileOutput.write(buffer, 0, length);
                    }
                    // Syncing before the rename makes the data durable before the final name
                    // appears.
                    fileOutput.getFD().sync();
                }
                if (!partial.renameTo(output)) {
                    throw new IOException("Could not save the runtime library.");
                }
            }
        }
        // An APK whose native folder lacks the main library is rejected even if every other
        // library extracted cleanly.
        if (!extracted.contains("libkuro.so")) {
            throw new IOException("This runtime does not contain its ARM64 native library.");
        }
        File[] files = nativeDir.listFiles();
        if (files == null) {
            throw new IOException("Could not inspect the runtime libraries.");
        }
        // Removes anything not written in this run, such as libraries from an earlier extraction
        // into this directory or leftover .part files.
        for (File stale : files) {
            if (!extracted.contains(stale.getName())) Files.delete(stale.toPath());
        }
        AppTrust.inspect(stagedApk.getPath(), nativeDir.getPath(), release.sha256);
        // release.json is written only after extraction, cleanup and inspection all succeed, so
        // its presence marks a complete install.
        writeAtomically(new File(directory, "release.json"), release.json.toString());
    }

    public final void selectRuntime(ReleaseInfo release) throws IOException {
        try {
            writeAtomically(new File(runtimeDir, "selected.json"),
                    new JSONObject().put("hash", release.sha256).toString());
        } catch (JSONException error) {
            throw new IOException("Could not select the runtime.", error);
        }
    }

    public final JSONObject loadSelection() throws IOException {
        File file = new File(runtimeDir, "selected.json");
        File previous = new File(runtimeDir, "selected.json.bak");
        // With neither the file nor its backup present there is no selection yet, which returns an
        // empty object rather than an error.
        if (!file.isFile() && !previous.isFile()) return new JSONObject();
        try {
            // AtomicFile reads from the backup when it exists, and read errors still propagate as
            // IOException; only malformed JSON is turned into an empty selection.
            return new JSONObject(readSavedText(file));
        } catch (JSONException error) {
            Log.w("KuroLoader", "Invalid saved selection; the published runtime must be selected again", error);
            return new JSONObject();
        }
    }

    /**
     * Rejects an APK whose package name, version code, version name or minimum SDK does not match
     * the release and the device. Loader releases must then have exactly the loader's signer set.
     * Other releases must request only permissions the loader requests, declare only components
     * the loader has and use the fixed application class.
     */
    public final void verifyPackage(ReleaseInfo release, File stagedApk) throws IOException {
        AppTrust.inspect(stagedApk.getPath(), null, release.sha256);
        PackageManager manager = context.getPackageManager();
        int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                | PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES
                | PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo downloaded = manager.getPackageArchiveInfo(stagedApk.getPath(), flags);
        if (downloaded == null || !release.packageName.equals(downloaded.packageName)
                || downloaded.getLongVersionCode() != release.versionCode
                || !release.versionName.equals(downloaded.versionName)
                || downloaded.applicationInfo == null
                || downloaded.applicationInfo.minSdkVersion > android.os.Build.VERSION.SDK_INT) {
            throw new IOException("The downloaded APK does not match this release or Android version.");
        }
        try {
            PackageInfo current = manager.getPackageInfo(context.getPackageName(), flags);
            // The set comparison ignores signer order and duplicates; a missing signingInfo on
            // either side counts as a mismatch.
            if (release.kind.equals("loader")) {
                if (downloaded.signingInfo == null || current.signingInfo == null
                        || !new HashSet<>(Arrays.asList(downloaded.signingInfo.getApkContentsSigners())).equals(
                                new HashSet<>(Arrays.asList(current.signingInfo.getApkContentsSigners())))) {
                    throw new IOException("This loader update uses a different Android signing key.");
                }
                return;
            }
            // A null permission list is treated as empty, so an APK requesting nothing always
            // passes this check.
            HashSet<String> permissions = new HashSet<>(Arrays.asList(
                    current.requestedPermissions == null ? new String[0] : current.requestedPermissions));
            for (String permission : downloaded.requestedPermissions == null
                    ? new String[0] : downloaded.requestedPermissions) {
                if (!permissions.contains(permission)) {
                    throw new IOException("Update KuroLoader first. This runtime requires another Android permission.");
                }
            }
            checkComponents(downloaded.activities, current.activities);
            checkComponents(downloaded.services, current.services);
            checkComponents(downloaded.receivers, current.receivers);
            checkComponents(downloaded.providers, current.providers);
            if (!"com.norvovex.runtime.launcher.LauncherApplication"
                    .equals(downloaded.applicationInfo.className)) {
                throw new IOException("This runtime uses an unsupported startup contract.");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new IOException("Could not read the installed loader.", error);
        }
    }

    /**
     * Requires every component of the downloaded APK to exist in the installed loader with the
     * same class name and process. Before comparison the runtime package prefix in the process
     * name is replaced by the loader's, so a runtime ":worker" process maps to the loader's
     * ":worker" process.
     */
    public static void checkComponents(ComponentInfo[] requested, ComponentInfo[] installed) throws IOException {
        for (ComponentInfo component : requested == null ? new ComponentInfo[0] : requested) {
            String process = processIdentity(component)
                    .replace("com.norvovex.runtime", "com.norvovex.loader");
            boolean present = false;
            for (ComponentInfo candidate : installed == null ? new ComponentInfo[0] : installed) {
                if (component.name.equals(candidate.name)
                        && process.equals(processIdentity(candidate))) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                throw new IOException("Update KuroLoader first. This runtime requires another Android component.");
            }
        }
    }

    /**
     * Falls back from the component's process name to its application's process name and then to
     * its package name; throws when all are null or the result is empty.
     */
    public static String processIdentity(ComponentInfo component) throws IOException {
        String process = component.processName != null ? component.processName
                : component.applicationInfo != null ? component.applicationInfo.processName : null;
        if (process == null) process = component.packageName;
        if (process == null || process.isEmpty()) {
            throw new IOException("The APK component has no process identity.");
        }
        return process;
    }

    public static String readSavedText(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        try (InputStream input = atomicFile.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                // The check runs before each write, so a file of exactly 32768 bytes is accepted
                // and one of 32769 bytes is rejected.
                if (output.size() + length > MAX_TEXT_BYTES) {
                    throw new IOException("The saved runtime information is too large.");
                }
                output.write(buffer, 0, length);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static boolean verifyHash(ReleaseInfo release, File file) throws IOException {
        // Comparing the size first skips hashing a file that cannot match.
        if (!file.isFile() || file.length() != release.size) return false;
        try (InputStream input = new FileInputStream(file)) {
            return sha256Hex(input).equals(release.sha256);
        }
    }

    public static String sha256Hex(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int length;
            while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);
            StringBuilder actual = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, high nibble first; for example 0xA3
            // yields "a3", giving 64 characters for the 32-byte digest.
            for (byte value : digest.digest()) {
                actual.append(Character.forDigit((value >>> 4) & 0x0f, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            return actual.toString();
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not verify the update.", error);
        }
    }

    /**
     * finishWrite commits the new content; on an IOException failWrite discards it and keeps the
     * previous file before the error is rethrown.
     */
    public static void writeAtomically(File target, String value) throws IOException {
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = file.startWrite();
        try {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException error) {
            file.failWrite(output);
            throw error;
        }
    }

}
