/*
 * Persists diagnostics in one directory as an events.jsonl journal, one JSON object per line, and
 * a state.json document written through AtomicFile. Each method that must not interleave takes the
 * static journalLock monitor and then an exclusive FileLock on the journal, which also orders
 * state access between processes. readState and writeState take no lock, and within this class
 * they are called only while it is held. appendEvents gives failures per-occurrence hashes, trims
 * and appends. buildSnapshot collects up to 16 unreported failures, and the "sent" object in state
 * decides which hashes count as reported.
 */
package com.norvovex.loader.code;

import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps diagnostic events in an append-only journal and the reader state in a JSON file; both are accessed while
 * holding a file lock on the journal.
 */
public final class DiagnosticStore {
    /**
     * A FileLock belongs to the whole JVM, and a second overlapping lock from the same process
     * throws OverlappingFileLockException instead of waiting. Threads therefore queue on this
     * monitor first; being static, it is shared by all instances.
     */
    public static final Object journalLock = new Object();
    /**
     * Matches the lowercase hex SHA-256 values that appendEvents stores under "failure", which
     * tells hashed records apart from others.
     */
    public static final Pattern FINGERPRINT_PATTERN = Pattern.compile("[a-f0-9]{64}");

    public final File directory;
    public final File journalFile;
    public final AtomicFile stateFile;

    public DiagnosticStore(File dataDir) throws IOException {
        directory = dataDir;
        // Creates the directory and any missing parents; an existing directory is not an error.
        Files.createDirectories(directory.toPath());
        journalFile = new File(directory, "events.jsonl");
        stateFile = new AtomicFile(new File(directory, "state.json"));
    }

    public final void appendEvent(JSONObject event) throws IOException {
        appendEvents(Collections.singletonList(event));
    }

    /**
     * Every payload is built and size-checked before the lock is taken, so one oversized event
     * fails the whole call with nothing written. The passed objects are modified in place.
     */
    public final void appendEvents(List events) throws IOException {
        if (events.isEmpty()) {
            return;
        }
        List<byte[]> payloads = new ArrayList<>(events.size());
        for (JSONObject jsonObject : (List<JSONObject>) events) {
            // Moves the failure text to "fingerprint" and replaces "failure" with a hash of text,
            // pid and process start. Repeats inside one process instance share a hash, while a
            // later instance gets a new one. An object that already has a fingerprint is not
            // hashed again.
            if (jsonObject.has("failure") && !jsonObject.has("fingerprint")) {
                try {
                    JSONObject state = readStateLocked();
                    JSONObject process = state.optJSONObject("processes") == null
                            ? null
                            : state.optJSONObject("processes").optJSONObject(Integer.toString(jsonObject.optInt("pid")));
                    long observed = jsonObject.optLong("time");
                    // Example: startedAt 9000 with time 7000 uses 7000; with no known process the
                    // event time itself is used.
                    long instance = process == null ? observed : process.optLong("startedAt", observed);
                    if (instance > observed) {
                        instance = observed;
                    }
                    String normalized = jsonObject.getString("failure");
                    jsonObject.put("fingerprint", normalized)
                            .put("failure", DiagnosticsUtil.sha256Hex(
                                    normalized + "\n" + jsonObject.optInt("pid") + "\n" + instance));
                } catch (JSONException exception) {
                    throw new IOException("Could not identify the diagnostic occurrence.", exception);
                }
            }
            byte[] payload = (jsonObject + "\n").getBytes(StandardCharsets.UTF_8);
            // Caps a single event at 2.5 MiB, half the journal bound.
            if (payload.length > 2621440) {
                throw new IOException("A diagnostic event exceeded the journal limit.");
            }
            payloads.add(payload);
        }
        synchronized (journalLock) {
            try (RandomAccessFile journal = new RandomAccessFile(journalFile, "rw");
                 FileLock lock = journal.getChannel().lock()) {
                for (byte[] payload : payloads) {
                    // An already oversized journal is refused rather than rewritten.
                    if (journal.length() > 5242880) {
                        throw new IOException("The diagnostic journal is larger than its storage limit.");
                    }
                    // Make room so the journal stays within its 5 MiB bound.
                    if (journal.length() + payload.length > 5242880) {
                        byte[] former = new byte[(int) journal.length()];
                        journal.seek(0L);
                        journal.readFully(former);
                        try {
                            // Trims to 5 MiB minus the larger of the payload and 1 MiB. A 200 KiB
                            // payload trims to 4 MiB, leaving headroom for later appends; a 2 MiB
                            // payload trims to 3 MiB.
                            byte[] current = trimJournal(former,
                                    5242880 - Math.max(payload.length, 1048576),
                                    readState().optJSONObject("sent"));
                            journal.seek(0L);
                            journal.write(current);
                            journal.setLength((long) current.length);
                        } catch (JSONException exception) {
                            throw new IOException("Could not preserve pending diagnostics.", exception);
                        }
                    }
                    // Drop a partially written last line before appending.
                    long length = journal.length();
                    if (length > 0) {
                        journal.seek(length - 1);
                        if (journal.read() != 10) {
                            // Scans back to the last newline; with none, the journal is cut to
                            // zero length.
                            while (length > 0) {
                                journal.seek(length - 1);
                                if (journal.read() == 10) {
                                    break;
                                }
                                length--;
                            }
                            journal.setLength(length);
                        }
                    }
                    journal.seek(journal.length());
                    journal.write(payload);
                }
                // Flushes to storage once, after all payloads are written.
                journal.getFD().sync();
            }
        }
    }

    /**
     * Removes whole lines until the journal fits the limit: lines that are not pending reports go first, then
     * pending ones, oldest first in both cases.
     */
    public static byte[] trimJournal(byte[] former,
                                int limit,
                                JSONObject sent) throws IOException {
        // Parallel lists: known[i] is true when line i carries a failure hash missing from sent.
        List lines = new ArrayList();
        List known = new ArrayList();
        int total = 0;
        int start = 0;
        for (int index = 0; index < former.length; index++) {
            if (former[index] == 10) {
                // Only newline-terminated lines are kept, so trailing bytes without a newline
                // never reach the output.
                byte[] line = Arrays.copyOfRange(former, start, index + 1);
                try {
                    String fingerprint = new JSONObject(new String(line, StandardCharsets.UTF_8)).optString("failure");
                    lines.add(line);
                    known.add(FINGERPRINT_PATTERN.matcher(fingerprint).matches()
                            && (sent == null || !sent.has(fingerprint)));
                    total += line.length;
                } catch (JSONException exception) {
                    // Drop malformed bytes rather than preserving interrupted appends indefinitely.
                }
                start = index + 1;
            }
        }
        // Example: limit 100 and lines A (60, pending), B (50, not pending), C (40, pending),
        // total 150. The first pass removes B, leaving 100, so both pending lines survive.
        for (boolean removeConfirmed : new boolean[]{false, true}) {
            for (int index = 0; index < lines.size() && total > limit; index++) {
                byte[] line = (byte[]) lines.get(index);
                if (line != null && ((Boolean) known.get(index)).booleanValue() == removeConfirmed) {
                    total -= line.length;
                    lines.set(index, null);
                }
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(total);
        for (Object raw : lines) {
            byte[] line = (byte[]) raw;
            if (line != null) {
                output.write(line);
            }
        }
        return output.toByteArray();
    }

    /**
     * For callers not already holding the FileLock; calling it while this process holds the lock
     * throws.
     */
    public final JSONObject readStateLocked() throws IOException, JSONException {
        synchronized (journalLock) {
            try (RandomAccessFile journal = new RandomAccessFile(journalFile, "rw");
                 FileLock lock = journal.getChannel().lock()) {
                return readState();
            }
        }
    }

    public final JSONObject readState() throws IOException, JSONException {
        // Returns an empty state only when both the base file and its backup are missing, so a
        // leftover backup is still read through openRead.
        if (!stateFile.getBaseFile().exists() &&
                !new File(stateFile.getBaseFile() + ".bak").exists()) {
            return new JSONObject();
        }
        FileInputStream input = stateFile.openRead();
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                content.write(buffer, 0, length);
            }
            JSONObject state = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
            input.close();
            return state;
        } catch (Throwable t) {
            try {
                input.close();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
    }

    public final void writeState(JSONObject state) throws IOException {
        // The caller must hold both locks. On an IOException, failWrite leaves the previous state
        // file in place.
        FileOutputStream transaction = stateFile.startWrite();
        try {
            transaction.write(state.toString().getBytes(StandardCharsets.UTF_8));
            stateFile.finishWrite(transaction);
        } catch (IOException failure) {
            stateFile.failWrite(transaction);
            throw failure;
        }
    }

    /**
     * Reads, changes and writes the state in one locked section so concurrent updates are not
     * lost. If the callback throws, nothing is written.
     */
    public final void updateState(JsonCallback update) throws IOException, JSONException {
        synchronized (journalLock) {
            try (RandomAccessFile journal = new RandomAccessFile(journalFile, "rw");
                 FileLock lock = journal.getChannel().lock()) {
                JSONObject state = readState();
                update.onResult(state);
                writeState(state);
            }
        }
    }

    public final UpdateChecker buildSnapshot() throws IOException, JSONException {
        JSONObject state;
        int size;
        byte[] currentBoot;
        synchronized (journalLock) {
            try (RandomAccessFile journal = new RandomAccessFile(journalFile, "rw");
                 FileLock lock = journal.getChannel().lock()) {
                state = readState();
                // The installation id is created once from a random UUID and persisted, so later
                // snapshots reuse it.
                if (!state.has("installation")) {
                    state.put("installation",
                            DiagnosticsUtil.sha256Hex(UUID.randomUUID().toString()));
                    writeState(state);
                }
                // Reads at most 5 MiB from the start of the journal.
                size = (int) Math.min(journal.length(), 5242880);
                byte[] content = new byte[size];
                journal.readFully(content);
                currentBoot = content;
            }
        }
        // Only complete lines are reported.
        int usableSize = size;
        while (usableSize > 0 && currentBoot[usableSize - 1] != 10) {
            usableSize--;
        }
        if (usableSize != size) {
            currentBoot = Arrays.copyOf(currentBoot, usableSize);
        }
        JSONObject sent = state.optJSONObject("sent");
        LinkedHashMap pending = new LinkedHashMap();
        String bootContent = new String(currentBoot, StandardCharsets.UTF_8);
        int offset = 0;
        // Collects at most 16 distinct hashes. putIfAbsent keeps the first record for each, and
        // the LinkedHashMap preserves journal order.
        while (offset < bootContent.length() &&
                pending.size() < 16) {
            // The content is empty or ends with a newline, so indexOf always finds one inside this
            // loop.
            int lineEnd = bootContent.indexOf(10, offset);
            String line = bootContent.substring(offset, lineEnd);
            offset = lineEnd + 1;
            try {
                JSONObject record = new JSONObject(line);
                String operation = record.optString("operation");
                // Non-logcat records are always eligible. Logcat records qualify only when
                // isKnownNoise returns true for their level, their tag from the operation name and
                // their message.
                if (!operation.startsWith("logcat.") || DiagnosticsUtil.isKnownNoise(
                        record.optString("level"),
                        operation.substring("logcat.".length()),
                        record.optString("message"))) {
                    String failure = record.optString("failure");
                    if (FINGERPRINT_PATTERN.matcher(failure).matches() &&
                            (sent == null || !sent.has(failure))) {
                        pending.putIfAbsent(failure,
                                new JSONObject()
                                        .put("id", failure)
                                        .put("build", record.getString("build"))
                                        .put("operation", record.getString("operation"))
                                        .put("message", DiagnosticsUtil.redact(
                                                480,
                                                record.optString("message"))));
                    }
                }
            } catch (JSONException incompleteLine) {
                // The unparseable line is skipped and does not count toward the 16.
                Log.w("KuroDiagnostics", "Ignoring an incomplete diagnostic record");
            }
        }
        return new UpdateChecker(currentBoot,
                state.getString("installation"),
                new JSONArray(pending.values()));
    }
}
