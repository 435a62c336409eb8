/*
 * Turns the exit records Android keeps for this app into diagnostic events, one per exit.
 * recordExits first imports native dumps, then on API 30 and later walks the exit list in reversed
 * order. It skips exits older than the stored install time or whose identity is already in the
 * state's "exits" list, and builds a record with build attribution, a failure fingerprint and, for
 * crash or ANR exits, a size-capped trace. Each appended exit's identity is remembered, and the
 * newest 64 identities are written back only when something was added. The return value asks the
 * caller to run again because a recent crash had no readable trace yet.
 */
package com.norvovex.loader.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.norvovex.loader.code.DiagnosticStore;
import com.norvovex.loader.code.DiagnosticsUtil;
import com.norvovex.loader.code.ExitHistoryUpdate;
import com.norvovex.loader.code.ExitInfoReader;
import com.norvovex.loader.code.TombstoneParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExitReporter {
    /**
     * Static synchronized, so two calls never interleave between reading the seen identities and
     * writing the trimmed list back.
     */
    public static synchronized boolean recordExits(Context context, DiagnosticStore store) throws IOException, JSONException {
        NativeCapture.importNativeDumpsLocked(store);
        if (Build.VERSION.SDK_INT < 30) return false;
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ApplicationExitInfo> exits = new ArrayList<>(ExitInfoReader.readExits(manager));
        // Processing runs in the reverse of the reader's order, so identities are appended in that
        // order and the final 64-entry trim keeps the last ones added.
        Collections.reverse(exits);
        JSONObject state = store.readStateLocked();
        JSONArray recordedArray = state.optJSONArray("exits");
        if (recordedArray == null) recordedArray = new JSONArray();
        JSONArray recorded = recordedArray;
        boolean retry = false;
        int originalLength = recorded.length();
        for (ApplicationExitInfo exit : exits) {
            // With no stored "installedAt" the default is Long.MAX_VALUE, so every exit is skipped
            // until an install time exists.
            if (exit.getTimestamp() < state.optLong("installedAt", Long.MAX_VALUE)) continue;
            // Pid, timestamp and reason form the dedup key: pid 812, time 5000 and reason 4 give
            // "812:5000:4".
            String identity = exit.getPid() + ":" + exit.getTimestamp() + ":" + exit.getReason();
            boolean seen = false;
            // The scan includes identities added earlier in this same loop, so a repeated exit
            // within one batch is also skipped.
            for (int i = 0; i < recorded.length(); i++) seen |= identity.equals(recorded.getString(i));
            if (seen) continue;
            int reason = exit.getReason();
            boolean crashExit = reason == ApplicationExitInfo.REASON_ANR
                    || reason == ApplicationExitInfo.REASON_CRASH
                    || reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
            JSONObject processes = state.optJSONObject("processes");
            JSONObject last = processes == null ? null : processes.optJSONObject(Integer.toString(exit.getPid()));
            // A process entry that started after this exit belongs to a later process reusing the
            // pid, so it is dropped.
            if (last != null && last.optLong("startedAt") > exit.getTimestamp()) last = null;
            boolean active = DiagnosticsUtil.shouldReport(exit.getProcessName(), reason, exit.getImportance(),
                exit.getDescription(), last, exit.getTimestamp());
            // Both operands are already computed, so the non-short-circuit OR only combines them.
            boolean failure = crashExit | active;
            String summary = exit.getProcessStateSummary() == null ? "" : new String(exit.getProcessStateSummary(), StandardCharsets.UTF_8);
            // The build comes from the exit's process state summary when it matches the loader id
            // pattern, otherwise from the matching process entry.
            String build = DiagnosticsUtil.loaderIdPattern.matcher(summary).matches()
                    ? summary
                    : last == null ? "" : last.optString("build");
            boolean attributed = build != null && DiagnosticsUtil.loaderIdPattern.matcher(build).matches();
            // When neither source matches, the fixed label is used and "buildAttribution" is set
            // to "unknown" below.
            if (!attributed) build = "loader:4";
            JSONObject crashes = state.optJSONObject("crashes");
            long startedAt = last == null ? 0 : last.optLong("startedAt");
            // A Java crash that isNearTimestamp matches in "crashes" for this pid is still logged
            // but no longer counted as a failure; native crashes are checked the same way against
            // "nativeCrashes".
            if (reason == ApplicationExitInfo.REASON_CRASH
                    && DiagnosticsUtil.isNearTimestamp(crashes, exit.getPid(), exit.getTimestamp(), startedAt)) failure = false;
            JSONObject nativeCrashes = state.optJSONObject("nativeCrashes");
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && DiagnosticsUtil.isNearTimestamp(nativeCrashes, exit.getPid(), exit.getTimestamp(), startedAt)) failure = false;
            // Native crash and ANR take priority over the active flag, and any other exit is plain
            // "process.exit".
            String event = reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native.crash"
                    : reason == ApplicationExitInfo.REASON_ANR ? "android.anr"
                    : active ? "guest.unexpected-exit" : "process.exit";
            JSONObject item = DiagnosticsUtil.buildCrashRecord(build, exit.getProcessName(), event,
                (active ? "Guest ended without a recorded Kuro stop. " : "") +
                "Android exit reason " + reason + ", status " + exit.getStatus() + ": " + exit.getDescription(),
                null, failure);
            item.put("time", exit.getTimestamp()).put("pid", exit.getPid()).put("rssKb", exit.getRss()).put("pssKb", exit.getPss())
                .put("source", "android-exit")
                .put("buildAttribution", attributed ? "process" : "unknown")
                .put("exitReason", reason).put("exitStatus", exit.getStatus()).put("importance", exit.getImportance());
            if (last != null) item.put("lastActivity", last.optString("activity")).put("activityStage", last.optString("activityStage"))
                .put("activityAt", last.optLong("activityAt")).put("expectedExit", last.optString("expectedExit"));
            if (active) item.put("traceStatus", "Unexpected exit, not a confirmed crash; Android supplied no crash stack for this exit reason");
            if (crashExit) {
                boolean traceRead = false;
                try (InputStream input = exit.getTraceInputStream()) {
                    if (input == null) item.put("traceStatus", "Android did not provide a trace");
                    else {
                        // The cap is 4 MiB for native traces and 1 MiB for others, and each read
                        // asks for at most the remaining room, so output never exceeds it.
                        int max = reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? 4_194_304 : 1_048_576;
                        byte[] raw;
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192];
                            while (output.size() < max) {
                                int count = input.read(buffer, 0, Math.min(buffer.length, max - output.size()));
                                if (count == -1) break;
                                output.write(buffer, 0, count);
                            }
                            raw = output.toByteArray();
                        }
                        // A trace that ends exactly at the cap is also marked truncated, since the
                        // two cases look the same here.
                        if (raw.length == max) item.put("traceTruncated", true);
                        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                                && Build.VERSION.SDK_INT >= 31) {
                            // On API 31 and later native traces are parsed as tombstones; the
                            // parsed identity feeds the fingerprint and is then removed from the
                            // stored object.
                            JSONObject nativeCrash = TombstoneParser.parseTombstone(raw);
                            if (failure) item.put("failure", DiagnosticsUtil.sha256Hex(
                                build + "\n" + event + "\n" + nativeCrash.getString("identity")));
                            nativeCrash.remove("identity");
                            item.put("native", nativeCrash);
                            traceRead = true;
                        } else {
                        // Other traces are decoded as UTF-8 and redacted with a 256,000 limit;
                        // trimmed lines starting with "at " are collected as frames while the
                        // builder holds under 8000 chars, so the last frame may pass that.
                        String trace = DiagnosticsUtil.redact(256_000, new String(raw, StandardCharsets.UTF_8));
                            item.put("trace", trace);
                            traceRead = !trace.isEmpty();
                        StringBuilder frames = new StringBuilder();
                        for (String line : trace.split("\n")) {
                            if (line.trim().startsWith("at ") && frames.length() < 8000) frames.append(line.trim()).append('\n');
                        }
                        if (failure && frames.length() > 0) item.put("failure",
                            DiagnosticsUtil.sha256Hex(build + "\n" + event + "\n" + frames));
                        else if (failure) item.put("failure", DiagnosticsUtil.sha256Hex(
                            build + "\n" + event + "\n" + identity));
                        }
                    }
                } catch (IOException | RuntimeException | JSONException error) {
                    // Any read or parse error ends up here, leaving traceRead false.
                    item.put("traceStatus", "Trace unavailable: " + DiagnosticsUtil.redact(300, error.getMessage()));
                }
                if (!traceRead) {
                    // A recent exit may not have its trace yet; leave it for a later pass.
                    if (System.currentTimeMillis() - exit.getTimestamp() < 60_000) {
                        retry = true;
                        // Leaving before appendEvent and recorded.put keeps the exit unseen, so a
                        // later call rebuilds it from scratch.
                        continue;
                    }
                    // Exits older than a minute are recorded without a trace, fingerprinted by
                    // their identity.
                    if (failure) item.put("failure", DiagnosticsUtil.sha256Hex(build + "\n" + event + "\n" + identity));
                }
            }
            store.appendEvent(item);
            recorded.put(identity);
        }
        JSONArray trimmed = new JSONArray();
        // Keeps only the last 64 identities; for example 70 entries keep indexes 6 through 69.
        for (int i = Math.max(0, recorded.length() - 64); i < recorded.length(); i++) trimmed.put(recorded.get(i));
        // State is rewritten only when new identities were added.
        if (recorded.length() != originalLength) store.updateState(new ExitHistoryUpdate(trimmed, 0));
        return retry;
    }
}
