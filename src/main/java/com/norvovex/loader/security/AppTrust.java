/*
 * Handles network access and integrity checks for updates. connect builds a request to the update
 * server, fetch reads a 200 reply into memory under a size cap, and signed verifies a signed
 * envelope against the embedded server key and returns its payload as text. inspect compares a
 * downloaded package and its extracted native libraries against expected SHA-256 hashes. Failures
 * are raised as IOException with a message meant for the user.
 */
package com.norvovex.loader.security;

import android.util.Base64;

import com.norvovex.loader.code.RuntimeInstaller;
import com.norvovex.loader.code.TombstoneParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches from the update server, checks its signed replies and checks downloaded packages.
 */
public abstract class AppTrust {

    /* The update server's EC P-256 public key, X.509 encoded. */
    public static final byte[] SERVER_KEY = Base64.decode(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEi9S0dqzIQh2eaYJp5gAnxpPsy1E9ESQb+i2ulPajXDYLttqZXGz4EQBgG0C6XPr2Gu2brm3xlDJ9Z9HtejAdBg==", Base64.NO_WRAP);

    /* A request to the update server. Redirects are not followed, so a 3xx reply is a failure. */
    public static HttpURLConnection connect(String path) throws IOException {
        // The base address comes from a system property, with a default when it is unset. The path
        // is appended as is, so it must begin with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("kuro.updates", "https://updates.example") + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("X-Kuro-Protocol", "2");
        // Identity encoding keeps the body exactly as sent, so the size cap in fetch counts the
        // bytes actually stored.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    public static byte[] fetch(String path, int maxBytes) throws IOException {
        HttpURLConnection connection = connect(path);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("The update server is unavailable (" + responseCode + "). Please retry.");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so a reply of exactly maxBytes passes and
                    // one more byte fails. With maxBytes 10000 and 9000 bytes buffered, a further
                    // 8192-byte read fails.
                    if (output.size() + read > maxBytes) {
                        throw new IOException("The update server reply is too large.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on success and on failure, after the inner try has closed the stream.
            connection.disconnect();
        }
    }

    public static String signed(String envelope, String purpose) throws IOException {
        try {
            // A GeneralSecurityException from verification becomes an IOException that names the
            // purpose and keeps the original as its cause. The verified payload is decoded as
            // UTF-8.
            return new String(TombstoneParser.verifySignedResponse(envelope, "1.8", SERVER_KEY),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not verify the " + purpose + " information.", error);
        }
    }

    public static void inspect(String apkPath, String libraryDir, String sha256) throws IOException {
        try (InputStream input = new FileInputStream(apkPath)) {
            // The whole package is hashed first, and a mismatch stops before any library is read.
            // The comparison is on the exact string, so sha256 must use the same hex form that
            // sha256Hex returns.
            if (!sha256.equals(RuntimeInstaller.sha256Hex(input))) {
                throw new IOException("The downloaded package does not match its release.");
            }
        }
        // With a null libraryDir, only the package hash is checked.
        if (libraryDir == null) return;
        File[] libraries = new File(libraryDir).listFiles();
        if (libraries == null) throw new IOException("Could not inspect the runtime libraries.");
        try (ZipFile apk = new ZipFile(apkPath)) {
            for (File library : libraries) {
                // Each extracted file must exist in the package under lib/arm64-v8a with the same
                // name and the same content hash, and an extra file fails. Packaged libraries that
                // have no extracted copy are not checked.
                ZipEntry entry = apk.getEntry("lib/arm64-v8a/" + library.getName());
                if (entry == null) throw new IOException("An unknown runtime library was found.");
                try (InputStream packaged = apk.getInputStream(entry);
                     InputStream extracted = new FileInputStream(library)) {
                    if (!RuntimeInstaller.sha256Hex(packaged).equals(RuntimeInstaller.sha256Hex(extracted))) {
                        throw new IOException("A runtime library does not match its package.");
                    }
                }
            }
        }
    }
}
