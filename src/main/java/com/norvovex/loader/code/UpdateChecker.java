/*
 * Builds the update services from a Context and runs update work under a file lock. fetchCurrent
 * first runs a cleanup task under the lock. It then asks the server for the current release with a
 * fresh random nonce and accepts the signed body only if the body echoes that nonce.
 * withUpdateLock serializes work across processes through update.lock in the runtime directory.
 * The fields are Object-typed, and the second constructor fills them with a payload, a name and a
 * JSON array instead.
 */
package com.norvovex.loader.code;

import android.content.Context;

import com.norvovex.loader.security.AppTrust;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker {
    public final Object downloader;
    public final Object context;
    public final Object store;
    public final Object failures;
    public final Object logBytes;

    /**
     * Keeps the application context rather than the one passed in; the parser shares the same
     * installer as store, and failures and logBytes stay null.
     */
    public UpdateChecker(Context context) throws IOException {
        this.context = context.getApplicationContext();
        store = new RuntimeInstaller((Context) this.context);
        downloader = new NativeDumpParser((RuntimeInstaller) store);
        failures = logBytes = null;
    }

    public JSONObject fetchCurrent() throws IOException {
        withUpdateLock(new ReleaseCleanupAction(this, 2));
        final byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(64);
        for (byte value : bytes) {
            // The & 15 masks the byte's sign extension: value -1 shifts to 0x0fffffff and masks to
            // 15, giving 'f', so 32 bytes always give 64 hex digits.
            builder.append(Character.forDigit((value >>> 4) & 15, 16));
            builder.append(Character.forDigit(value & 15, 16));
        }
        String nonce = builder.toString();
        try {
            JSONObject envelope = new JSONObject(new String(AppTrust.fetch(
                    "/api/app/current?nonce=" + nonce, 65536), StandardCharsets.UTF_8));
            JSONObject body = new JSONObject(
                    AppTrust.signed(envelope.getString("signed"), "updates"));
            // The signed body must echo this nonce, which ties the response to this request and
            // not to an earlier one.
            if (!nonce.equals(body.getString("nonce"))) {
                throw new IOException("The update response belongs to another request.");
            }
            return body;
        } catch (JSONException exception) {
            throw new IOException("The update server returned invalid information.", exception);
        }
    }

    /**
     * tryLock does not wait: if another process holds the lock, it returns null and the call fails
     * at once. The lock is released before the file closes, and the result is returned only after
     * both are done.
     */
    public Object withUpdateLock(IoTask task) throws IOException {
        Object result;
        try (RandomAccessFile file = new RandomAccessFile(
                new File(((RuntimeInstaller) store).runtimeDir, "update.lock"), "rw");
             FileLock lock = file.getChannel().tryLock()) {
            if (lock == null) throw new IOException("Another update is running. Please retry.");
            result = task.run();
        }
        return result;
    }

    // Plain holder form: the fields carry the given values instead of the update services.
    public UpdateChecker(byte[] payload, String name, JSONArray items) {
        // fetchCurrent and withUpdateLock cast store to RuntimeInstaller, so they work only on
        // instances built by the Context constructor.
        this.context = this.logBytes = payload;
        this.store = name;
        this.downloader = this.failures = items;
    }

}
