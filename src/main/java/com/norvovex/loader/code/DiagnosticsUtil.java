/*
 * Builds privacy-scrubbed crash records and filters diagnostic events. buildCrashRecord walks a
 * throwable graph into a size-bounded trace and redacts each text field. For app processes, it
 * also hashes the build with a normalized fingerprint to produce a failure identifier. The
 * fingerprint is made of class names, scrubbed messages and top stack frames. redact and
 * scrubMessage apply the shared compiled patterns. classifyLevel, isKnownNoise and shouldReport
 * are pure decisions over level codes, tags, messages and a recorded session state.
 */
package com.norvovex.loader.code;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DiagnosticsUtil {
    /**
     * Caps the number of distinct throwables visited across causes and suppressed entries
     * together.
     */
    private static final int MAX_THROWABLES = 24;
    /**
     * Matches "loader:" or "runtime:" followed by 64 lowercase hex digits, or "loader:" followed
     * by a 1 to 10 digit number with no leading zero.
     */
    public static final Pattern loaderIdPattern = Pattern.compile("(?:(?:loader|runtime):[a-f0-9]{64}|loader:[1-9][0-9]{0,9})");
    public static final Pattern bearerPattern = Pattern.compile("(?i)\\b(?:bearer|basic)\\s+[A-Za-z0-9+/_=.-]+");
    /**
     * Group 1 is the secret-like key name; the value may be double-quoted, single-quoted, or a
     * bare run ending at whitespace, a comma, a semicolon or a brace. For example, "password: abc"
     * becomes "password=[redacted]".
     */
    public static final Pattern secretPattern = Pattern.compile("(?i)\\b(authorization|password|passwd|(?:access|refresh|auth)[_-]?token|token|cookie|secret|license|android.?id|device.?id|api.?key|key)[\"']?\\s*(?:[:=]\\s*|\\s+)(?:\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'|[^\\s,;}]+)");
    public static final Pattern emailPattern = Pattern.compile("(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public static final Pattern urlPattern = Pattern.compile("https?://[^\\s<>]+");
    /**
     * Matches runs of 16 or more hex digits, or the 8-4-4-4-12 dashed hex form.
     */
    public static final Pattern hexIdPattern = Pattern.compile("\\b(?:[a-fA-F0-9]{16,}|[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12})\\b");
    public static final Pattern hexAddressPattern = Pattern.compile("0x[0-9a-fA-F]+");
    /**
     * Used by scrubMessage to blank the numbers after these words, so that "pid 1234" becomes
     * "pid=#" and fingerprints do not vary between runs.
     */
    public static final Pattern timingPattern = Pattern.compile("(?i)\\b(pid|tid|timestamp|time|duration)[:= ]+\\d+(?:\\.\\d+)*");
    public static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /**
     * Writes the throwable, then each suppressed throwable, then its cause, depth-first. output
     * gets up to 100 frames per throwable. normalized, when non-null, gets class names, scrubbed
     * messages and only the first 12 frames. visited must be identity-based, so that equal but
     * distinct throwables are both listed and a cycle stops.
     */
    public static void appendThrowable(Throwable t, String prefix, StringBuilder output,
            StringBuilder normalized, Set<Throwable> visited) {
        if (t == null) return;
        if (output.length() >= 64000 || visited.size() >= MAX_THROWABLES) {
            // Past 64000 characters the marker is added at most once, because the marker itself
            // pushes the length beyond 64020. Hitting the 24-throwable cap instead adds one marker
            // per remaining branch.
            if (output.length() < 64020) output.append("[exception graph truncated]\n");
            return;
        }
        // add returns false for an instance already seen, which covers both cycles and a throwable
        // reachable by two paths.
        if (!visited.add(t)) {
            output.append(prefix).append("[circular/shared exception]\n");
            return;
        }
        output.append(prefix).append(t.getClass().getName()).append(": ")
                .append(redact(2048, t.getMessage())).append('\n');
        if (normalized != null) {
            normalized.append('\n').append(prefix).append(t.getClass().getName())
                    .append(':').append(scrubMessage(t.getMessage()));
        }
        StackTraceElement[] traces = t.getStackTrace();
        int count = Math.min(traces.length, 100);
        // The frame loop also stops once output reaches 64000 characters; buildCrashRecord later
        // cuts the whole trace to that length again.
        for (int i = 0; i < count && output.length() < 64000; i++) {
            output.append("    at ").append(traces[i]).append('\n');
            if (normalized != null && i < 12) normalized.append('\n').append(traces[i]);
        }
        // For example, 130 frames print 100 lines followed by "[30 frames omitted]".
        if (traces.length > count) output.append("    [").append(traces.length - count)
                .append(" frames omitted]\n");
        for (Throwable suppressed : t.getSuppressed()) {
            appendThrowable(suppressed, "Suppressed: ", output, normalized, visited);
            // Stops iterating suppressed entries once a limit is hit; the cause call below then
            // returns at the limit check.
            if (output.length() >= 64000 || visited.size() >= MAX_THROWABLES) break;
        }
        appendThrowable(t.getCause(), "Caused by: ", output, normalized, visited);
    }
    /**
     * Reads the long stored under the decimal string of key. The result is true only if it is
     * positive, not below minimum, and within 60 seconds of now in either direction; a null object
     * or missing key reads as 0, giving false.
     */
    public static boolean isNearTimestamp(JSONObject object, int key, long now, long minimum) {
        long value = object == null ? 0 : object.optLong(Integer.toString(key));
        return value > 0 && value >= minimum && Math.abs(value - now) < 60000L;
    }
    /**
     * Null becomes empty text. The first cut bounds the input before the patterns scan it.
     * Replacements can lengthen the text, so the second cut keeps the result at limit characters
     * for limits of 12 or more, as limit-12 plus the 12-character marker.
     */
    public static String redact(int limit, String source) {
        String value = source == null ? "" : source;
        if (value.length() > limit) value = value.substring(0, limit) + "\n[truncated]";
        // Bearer and basic credentials are replaced before the key=value rule, and URLs before hex
        // identifiers, so an identifier inside a URL disappears with the URL.
        value = bearerPattern.matcher(value).replaceAll("[authorization]");
        value = secretPattern.matcher(value).replaceAll("$1=[redacted]");
        value = emailPattern.matcher(value).replaceAll("[email]");
        value = urlPattern.matcher(value).replaceAll("[url]");
        value = hexIdPattern.matcher(value).replaceAll("[identifier]");
        if (value.length() > limit) value = value.substring(0, Math.max(0, limit - 12)) + " [truncated]";
        return value;
    }
    public static JSONObject buildCrashRecord(String build, String process, String operation, String message,
            Throwable throwable, boolean appProcess) throws JSONException {
        StringBuilder report = new StringBuilder();
        // normalized starts from the unredacted operation and exists only for app processes; when
        // the throwable is null, the scrubbed message takes the trace's place in it.
        StringBuilder normalized = appProcess ? new StringBuilder(operation) : null;
        appendThrowable(throwable, "", report, normalized, Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>()));
        if (appProcess && throwable == null) normalized.append('\n').append(scrubMessage(message));
        JSONObject record = new JSONObject().put("time", System.currentTimeMillis()).put("build", build)
                .put("process", process).put("thread", Thread.currentThread().getName())
                .put("operation", redact(120, operation)).put("message", redact(16000, message))
                .put("trace", redact(64000, report.toString()));
        // The build, a newline and the normalized text are hashed, so the same failure in the same
        // build gives the same value, while addresses, timings and secrets have already been
        // scrubbed out.
        if (appProcess) record.put("failure", sha256Hex(build + "\n" + normalized));
        return record;
    }
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // The & 15 is needed because bytes sign-extend: byte 0xAB is int 0xFFFFFFAB, >>> 4
                // gives 0x0FFFFFFA, and & 15 leaves 10, written as "a". The high nibble comes
                // first, giving 64 lowercase characters.
                output.append(Character.forDigit((item >>> 4) & 15, 16));
                output.append(Character.forDigit(item & 15, 16));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }
    public static String classifyLevel(String level, String tag, Throwable error) {
        // Level and tag must be non-null. Only "error" is ever changed, and only to "warning". The
        // cases fall through in order: integrity message forms, then the native-license interrupt
        // rule, then the shared network walk.
        if (level.equals("error")) switch (tag) {
            case "integrity":
                if (error instanceof SecurityException) {
                    String reason = error.getMessage();
                    if (reason != null && (reason.equals("Integrity server could not be resolved.")
                            || reason.equals("Integrity server could not be reached.")
                            || reason.matches("Integrity (?:request|TLS handshake|request write|response read) timed out\\.")
                            || reason.matches("Integrity (?:TLS handshake|request write|response read) failed \\(mbedTLS -(?:76|80|29312), certificate flags (?:0|4294967295)\\): .*"))) {
                        return "warning";
                    }
                }
                // falls through
            case "license.native":
                // The tag is retested because integrity falls through to this case.
                // SocketTimeoutException extends InterruptedIOException, so it is excluded here.
                if (tag.equals("license.native") && error instanceof InterruptedIOException
                        && !(error instanceof SocketTimeoutException)
                        && "thread interrupted".equals(error.getMessage())) {
                    return "warning";
                }
                // falls through
            case "runtime.prepare":
            case "loader.download":
            case "updates.check":
            case "sellers.load":
            case "sellers.image":
                // Transient network failures anywhere in the cause chain are downgraded.
                for (int depth = 0; error instanceof IOException && depth < 16; depth++) {
                    // An SSL or protocol error reached before any transient type keeps the error
                    // level, even if a timeout lies further down the chain.
                    if (error instanceof SSLException || error instanceof ProtocolException) return level;
                    if (error instanceof SocketTimeoutException || error instanceof UnknownHostException
                            || error instanceof SocketException || error instanceof EOFException) {
                        return "warning";
                    }
                    if (tag.equals("integrity") && error instanceof InterruptedIOException
                            && "Integrity request interrupted.".equals(error.getMessage())) {
                        return "warning";
                    }
                    error = error.getCause();
                }
        }
        return level;
    }
    public static boolean isKnownNoise(String level, String tag, String message) {
        // && binds tighter than ||, so each || line is an independent rule on level, tag and
        // message. Arguments must be non-null.
        return tag.equals("KuroPool") && level.equals("W") && (message.startsWith("Native state read incomplete:")
                || message.startsWith("Shutdown worker received no matching report within ")
                || message.equals("Hosted report state could not be updated")
                || message.equals("JNI environment table limit reached; environment was not bound"))
               || tag.equals("MiniclipAndroidActivity") && message.equals("Library Load Failed")
               || level.equals("W") && tag.equals("GmsAuthLoginBrowser")
                   && message.equals("Checkin failed")
               || level.equals("W") && (tag.equals("GamesService")
                   && message.equals("performGamesSignIn exception, sign in required")
                   || tag.equals("GamesSignIn") && message.equals("signIn failed"))
               || (level.equals("E") || level.equals("F")) && (tag.startsWith("Kuro")
                   && !tag.equals("KuroDiagnostics")
                   || tag.equals("AndroidRuntime") && message.startsWith("FATAL EXCEPTION:")
                   || tag.equals("libc") && message.startsWith("Fatal signal ")
                   || tag.equals("DEBUG") && message.trim().startsWith("signal "));
    }
    /**
     * Redacts at 8192 characters, masks 0x addresses, blanks timing numbers and collapses
     * whitespace, so "pid: 42  at 0x7f3a" becomes "pid=# at [address]".
     */
    public static String scrubMessage(String message) {
        message = redact(8192, message);
        message = hexAddressPattern.matcher(message).replaceAll("[address]");
        message = timingPattern.matcher(message).replaceAll("$1=#");
        return whitespacePattern.matcher(message).replaceAll(" ").trim();
    }
    /**
     * Accepts only the logger named com.norvovex.loader:guest.
     */
    public static boolean shouldReport(String loggerName, int level, int priority, String tag,
            JSONObject state, long now) {
        if (!"com.norvovex.loader".concat(":guest").equals(loggerName)) return false;
        // Level 3 entries with a priority of at least 400 and one of these task-removal
        // descriptions are never reported.
        if (level == 3 && priority >= 400 && ("SwipeUpClean".equals(tag)
                || "[REMOVE TASK] remove task".equals(tag)
                || "remove task".equals(tag))) {
            return false;
        }
        // Session state only applies when it was recorded before the exit.
        if (state != null && state.optLong("startedAt") <= now) {
            long expected = state.optLong("expectedExitAt");
            // An exit less than 30 seconds after a recorded expectedExitAt counts as expected:
            // with expected 1000, now 20000 is dropped and now 40000 is not. A state without
            // startedAt reads as 0 and is accepted.
            if (expected > 0 && expected <= now && now - expected < 30000L) return false;
            if (state.optBoolean("finished")) return false;
        } else {
            // A state stamped after now is ignored entirely, including for the activity check
            // below.
            state = null;
        }
        // Level 7 always passes, and level 1 with this description form passes even without an
        // active session.
        if (level == 7) return true;
        if (level == 1 && tag != null && tag.startsWith("scheduleCrash for '")
                && tag.endsWith("' failed")) {
            return true;
        }
        // Active means the last recorded stage is "resume" and it was recorded within the 120
        // seconds before now.
        boolean active = state != null && "resume".equals(state.optString("activityStage"))
                && state.optLong("activityAt") <= now && now - state.optLong("activityAt") < 120000L;
        if (priority > 230 && !active) return false;
        // Any level code not listed here is dropped.
        return level == 1 || level == 2 || level == 0 || level == 3 || level == 12 || level == 9;
    }
}
