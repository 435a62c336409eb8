/*
 * Runs one of two background diagnostic jobs, chosen by kind. Kind 0 collects Android process-exit
 * information through ExitReporter and then always asks the service to schedule a reload. Any
 * other value repeatedly dumps logcat and turns lines from the store's tracked processes into
 * journal events. The logcat job keeps its resume position in the store's state: a timestamp and
 * how many lines at that timestamp were already handled. A restart, or a retry after a failure,
 * therefore continues from the last persisted pass. The service's stopped flag is polled between
 * lines and passes, and the running logcat process is kept in the service's logProcess field.
 */
package com.norvovex.loader.code;

import android.app.Application;
import android.util.Log;

import com.norvovex.loader.diagnostics.DiagnosticService;
import com.norvovex.loader.diagnostics.ExitReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundCaptureTask implements Runnable {
    public final DiagnosticService service;
    public final DiagnosticStore store;
    /**
     * Picks the job in run: 0 collects exit information, and every other value runs logcat
     * capture.
     */
    public final int kind;

    public BackgroundCaptureTask(DiagnosticService diagnosticService,
                                 DiagnosticStore diagnosticStore,
                                 int i) {
        this.service = diagnosticService;
        this.store = diagnosticStore;
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DiagnosticService diagnosticService = service;
                DiagnosticStore store = this.store;
                try {
                    ExitReporter.recordExits(diagnosticService, store);
                    return;
                } catch (Exception exception) {
                    Log.w("KuroDiagnostics", "Could not collect Android exit information", exception);
                    return;
                } finally {
                    // Runs whether collection returned or threw, so a reload is scheduled in both
                    // cases.
                    diagnosticService.scheduleReload();
                }
            }
            default: {
                DiagnosticService service = this.service;
                DiagnosticStore store = this.store;
                while (!service.stopped) {
                    try {
                        try {
                            JSONObject state = store.readStateLocked();
                            // With no saved position, capture starts 60 seconds back, as epoch
                            // seconds with six decimals; Locale.ROOT keeps a dot as the separator
                            // whatever the device locale, which the string comparisons with logcat
                            // timestamps below depend on.
                            String since = state.optString("logcatSince", String.format(
                                    Locale.ROOT,
                                    "%.6f",
                                    (System.currentTimeMillis() - 60000L) / 1000.0));
                            // How many lines carrying the since timestamp an earlier pass already
                            // handled; 0 when the key is absent.
                            int boundary = state.optInt("logcatBoundary");
                            while (!service.stopped) {
                                // Re-read on every pass so that processes registered since the
                                // previous pass are found.
                                JSONObject processes =
                                        store.readStateLocked().optJSONObject("processes");
                                // -d makes logcat print the buffered lines and exit rather than
                                // follow, so each pass reads a finite stream. -T starts it at the
                                // since time, which is why lines at that timestamp can reappear
                                // and are skipped below.
                                String[] array = {"/system/bin/logcat", "-b", "main,system,crash", "-v", "epoch", "-d", "-T", since};
                                // Stderr is merged into the same stream; such lines are dropped
                                // unless they match the line pattern.
                                service.logProcess = new ProcessBuilder(array).redirectErrorStream(true).start();
                                ArrayList records = new ArrayList(64);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        service.logProcess.getInputStream(), StandardCharsets.UTF_8));
                                String recordedMoment = since;
                                int crashSeen = 0;
                                // Starts at boundary because the skipped lines share the since
                                // timestamp and still count toward it.
                                int occurrences = boundary;
                                try {
                                    while (!service.stopped) {
                                        String readLine = reader.readLine();
                                        if (readLine == null) {
                                            break;
                                        }
                                        Matcher matcher = DiagnosticService.LOG_LINE_PATTERN.matcher(readLine);
                                        if (!matcher.matches()) {
                                            continue;
                                        }
                                        String moment = matcher.group(1);
                                        // Lines at the resume timestamp that the previous pass already saw are skipped.
                                        if (moment.equals(since) && crashSeen++ < boundary) {
                                            continue;
                                        }
                                        // Counts consecutive lines that share a timestamp.
                                        // Example: since 100.500000, boundary 2, then lines at
                                        // 100.500000 three times and at 101.000000. Two are
                                        // skipped, the third gives 3 and the last resets to 1, so
                                        // the pass ends at 101.000000 with 1.
                                        occurrences = moment.equals(recordedMoment)
                                                ? occurrences + 1
                                                : 1;
                                        String identifier = matcher.group(2);
                                        // Drops lines from this very process and lines carrying
                                        // the capture's own log tag, so its own output is never
                                        // recorded.
                                        if (!identifier.equals(Integer.toString(android.os.Process.myPid()))
                                                && !matcher.group(5).trim().equals("KuroDiagnostics")) {
                                            JSONObject process = processes == null
                                                    ? null
                                                    : processes.optJSONObject(identifier);
                                            // A pid missing from the cached map triggers one fresh
                                            // read, since the process may have registered after
                                            // the pass began.
                                            if (process == null) {
                                                processes = store.readStateLocked().optJSONObject("processes");
                                                process = processes == null
                                                        ? null
                                                        : processes.optJSONObject(identifier);
                                            }
                                            // Epoch seconds to milliseconds, truncated: 12.5
                                            // becomes 12500.
                                            long time = (long) (Double.parseDouble(moment) * 1000.0);
                                            // Lines from unknown pids are dropped, and so are
                                            // lines older than startedAt, which belong to an
                                            // earlier process that had the same pid.
                                            if (process != null && time >= process.optLong("startedAt")) {
                                                String tag = matcher.group(5).trim();
                                                String level = matcher.group(4);
                                                String message = matcher.group(6);
                                                if (!tag.equals("KuroPoolPlan")) {
                                                    // Verbose lines are always dropped. Debug lines are
                                                    // dropped unless they are nativeloader messages
                                                    // starting with "Load ".
                                                    if (!level.equals("V") && (!level.equals("D") || tag.equals("nativeloader") && message.startsWith("Load "))) {
                                                        boolean isKnownNoise = DiagnosticsUtil.isKnownNoise(matcher.group(4), tag, matcher.group(6));
                                                        // For AndroidRuntime lines the flag becomes the
                                                        // negation of isNearTimestamp, checked against the
                                                        // stored crashes for this pid, the line time and the
                                                        // process start.
                                                        if (isKnownNoise && tag.equals("AndroidRuntime")) {
                                                            JSONObject readStateLocked =
                                                                    store.readStateLocked().optJSONObject("crashes");
                                                            isKnownNoise = !DiagnosticsUtil.isNearTimestamp(
                                                                    readStateLocked, Integer.parseInt(identifier),
                                                                    time, process.optLong("startedAt"));
                                                        }
                                                        // getString throws JSONException when the process
                                                        // entry lacks build or name, which ends the pass
                                                        // through the retry handler below.
                                                        records.add(DiagnosticsUtil.buildCrashRecord(
                                                                process.getString("build"),
                                                                process.getString("name"),
                                                                "logcat." + tag, matcher.group(6), null, isKnownNoise).put("time", time).put("pid", Integer.parseInt(identifier))
                                                                .put("tid", Integer.parseInt(matcher.group(3)))
                                                                .put("level", matcher.group(4)));
                                                        // Records go out in batches of 64, but a record
                                                        // whose flag is true is written at once together
                                                        // with anything queued before it.
                                                        if (records.size() == 64 ||
                                                                isKnownNoise) {
                                                            store.appendEvents(records);
                                                            records.clear();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Unmatched and skipped lines continue before this point,
                                        // so they never move the resume position.
                                        recordedMoment = moment;
                                    }
                                } catch (Throwable loopFailure) {
                                    try {
                                        reader.close();
                                    } catch (Throwable readerFailure) {
                                        loopFailure.addSuppressed(readerFailure);
                                    }
                                    throw loopFailure;
                                }
                                reader.close();
                                // The remaining batch is written before the exit status is
                                // checked, so lines read from a failing run are kept.
                                store.appendEvents(records);
                                // A nonzero exit while still running counts as a capture failure
                                // and leads to the 30-second retry; after a stop it is ignored.
                                if (service.logProcess.waitFor() != 0 && !service.stopped) {
                                    throw new IOException("Android rejected own-app logcat capture");
                                }
                                // State is written only when the position moved.
                                if (!recordedMoment.equals(since) || occurrences != boundary) {
                                    store.updateState(new DiagnosticRecord(recordedMoment, occurrences));
                                }
                                Thread.sleep(2000L);
                                // The next pass resumes from the position just persisted.
                                boundary = occurrences;
                                since = recordedMoment;
                            }
                            return;
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt flag and ends the task.
                            Thread.currentThread().interrupt();
                            return;
                        } catch (IOException | JSONException | RuntimeException failure) {
                            // Failures after a stop are dropped without logging or journaling.
                            if (!service.stopped) {
                                Log.w("KuroDiagnostics", "Own-app logcat capture is unavailable", failure);
                                try {
                                    // If the status record cannot be journaled, the failure is
                                    // only logged.
                                    store.appendEvent(DiagnosticsUtil.buildCrashRecord(
                                            "loader:4", Application.getProcessName(),
                                            "diagnostics.logcat",
                                            "Logcat capture interrupted; retrying in 30 seconds",
                                            failure, false));
                                } catch (IOException | JSONException cause) {
                                    Log.w("KuroDiagnostics", "Could not persist capture status");
                                }
                            }
                        }
                    } finally {
                        // Destroys the logcat process on every exit from the try, including the
                        // normal return, so no dump process outlives the task or a failed pass.
                        if (service.logProcess != null) {
                            service.logProcess.destroy();
                        }
                    }
                    // Waits 30 seconds before the outer loop re-reads the persisted position and
                    // starts over; a stop or interrupt ends the task instead.
                    if (!service.stopped && !Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
