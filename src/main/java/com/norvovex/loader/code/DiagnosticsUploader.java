/*
 * Uploads stored failure records and their log bytes in two requests. A GET first asks whether the
 * server wants logs; a 200 or 404 answer lets a POST stream one NDJSON metadata line followed by
 * the raw log bytes. A static lock and flag allow one upload at a time across all instances. A
 * daemon timer disconnects the active connection after 90 seconds. A server refusal is stored as a
 * pause through ReleaseCleanupAction and read back from logsPausedUntil on the next call. The
 * failure ids the receipt accepts are passed to store.updateState.
 */
package com.norvovex.loader.code;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticsUploader {

  /**
   * Read once at class load; the kuro.diagnostics system property replaces the default endpoint.
   */
  private static final String BASE_URL =
      System.getProperty("kuro.diagnostics", "https://diagnostics.example/api/diagnostics");
  private static final int CONNECTION_TIMEOUT = 10_000;
  private static final int READ_TIMEOUT = 30_000;
  /**
   * Limits the whole exchange, both requests included, unlike the per-socket timeouts above.
   */
  private static final int DEADLINE = 90_000;
  private static final int PAUSE = 60_000;

  /**
   * Guards uploadInProgress; being static, it serialises uploads from every instance.
   */
  public static final Object lock = new Object();
  public static boolean uploadInProgress;

  /**
   * Remaining pause after the last call, clamped to 0..60000 ms; ReleaseCleanupAction kind 0 reads
   * it to compute logsPausedUntil.
   */
  public long pauseMillis;
  public volatile HttpURLConnection connection;
  /**
   * Checked between steps and before each 32 KiB chunk, so setting it from another thread stops
   * the upload at the next check.
   */
  public volatile boolean cancelled;

  /**
   * Returns true when there is nothing to send or the receipt is accepted. Returns false when
   * busy, paused, cancelled, timed out or refused. Throws on oversized metadata or a bad receipt.
   */
  public final boolean uploadDiagnostics(DiagnosticStore store) throws IOException, JSONException {
    // Reset first, so a busy return reports no pause.
    pauseMillis = 0L;
    synchronized (lock) {
      // This return comes before the try, so the finally block never clears another caller's flag.
      if (uploadInProgress) return false;
      uploadInProgress = true;
    }
    Timer deadline = null;
    try {
      JSONObject state = store.readStateLocked();
      // Example: logsPausedUntil 45,000 ms ahead gives 45000. A past or missing timestamp gives a
      // negative difference, which clamps to 0.
      pauseMillis =
          Math.max(0, Math.min(60_000, state.optLong("logsPausedUntil") - System.currentTimeMillis()));
      if (pauseMillis > 0 || cancelled) return false;
      UpdateChecker snapshot = store.buildSnapshot();
      // With no failures the method succeeds without touching the network.
      if (((JSONArray) snapshot.failures).length() == 0) {
        return true;
      }
      connection = openConnection("GET");
      AtomicBoolean timedOut = new AtomicBoolean();
      // The timer reads through this reference, so once the POST connection is set into it, the
      // deadline disconnects that one.
      AtomicReference<HttpURLConnection> active = new AtomicReference<>(connection);
      deadline = new Timer("Loader upload deadline", true);
      deadline.schedule(new DeadlineTask(timedOut, active), DEADLINE);
      int status = connection.getResponseCode();
      // 200 with receiveLogs false pauses and stores the pause; 404 lets the upload proceed; any
      // other status aborts.
      if (status == 200) {
        JSONObject policy = readResponse();
        // getBoolean throws JSONException when the key is absent.
        if (!policy.getBoolean("receiveLogs")) {
          pauseMillis = PAUSE;
          store.updateState(new ReleaseCleanupAction(this, 0));
          return false;
        }
      } else if (status != 404) return false;
      connection.disconnect();
      StringBuilder payload = new StringBuilder();
      payload.append((String) snapshot.store).append("\n");
      payload.append(((JSONArray) snapshot.failures).getJSONObject(0).getString("id"));
      // The id is SHA-256 hex of installation, newline, first failure id; the receipt must echo it
      // back.
      String uploadId = DiagnosticsUtil.sha256Hex(payload.toString());
      JSONObject builds = state.optJSONObject("versions");
      HashSet<String> runtimeBuilds = new HashSet<>();
      HashSet<String> loaderBuilds = new HashSet<>();
      for (int i = 0; i < ((JSONArray) snapshot.failures).length(); i++) {
        String build = ((JSONArray) snapshot.failures).getJSONObject(i).getString("build");
        (build.startsWith("runtime:") ? runtimeBuilds : loaderBuilds).add(build);
      }
      String runtime = pickBuildLabel(runtimeBuilds, builds, "Not loaded");
      String loader = pickBuildLabel(loaderBuilds, builds, "1.8 (4)");
      JSONObject metadata =
          new JSONObject()
              .put("format", 2)
              .put("id", uploadId)
              .put("installation", (String) snapshot.store)
              .put("createdAt", System.currentTimeMillis())
              .put("loader", loader)
              .put("runtime", runtime)
              .put(
                  "device",
                  DiagnosticsUtil.redact(
                      150,
                      Build.MANUFACTURER
                          + " "
                          + Build.MODEL
                          + " · Android "
                          + Build.VERSION.RELEASE
                          + " · "
                          + Build.SUPPORTED_ABIS[0]))
              .put("failures", (JSONArray) snapshot.failures);
      byte[] metadataBytes = (metadata + "\n").getBytes(StandardCharsets.UTF_8);
      // The limit is 65537 bytes, trailing newline included.
      if (metadataBytes.length > ((256 * 256) + 1)) {
        throw new IOException("The diagnostics metadata is too large.");
      }
      if (cancelled || timedOut.get()) return false;
      connection = openConnection("POST");
      active.set(connection);
      // Checked again after the swap, so a deadline that fired on the old connection still stops
      // the upload.
      if (cancelled || timedOut.get()) return false;
      connection.setRequestProperty("Content-Type", "application/x-ndjson");
      connection.setDoOutput(true);
      // The body length must equal exactly what is written: metadata plus all log bytes.
      connection.setFixedLengthStreamingMode(
          metadataBytes.length + ((byte[]) snapshot.logBytes).length);
      try (OutputStream upload = connection.getOutputStream()) {
        upload.write(metadataBytes);
        // Example: 70,000 log bytes are written as 32768, 32768 and 4464.
        for (int offset = 0; offset < ((byte[]) snapshot.logBytes).length; offset += 32_768) {
          if (cancelled || timedOut.get()) return false;
          byte[] logBytes = (byte[]) snapshot.logBytes;
          upload.write(
              logBytes,
              offset,
              Math.min(32_768, logBytes.length - offset));
        }
      }
      status = connection.getResponseCode();
      if (status != 200) return false;
      JSONObject receipt = readResponse();
      // Only an explicit false pauses; a missing receiveLogs counts as permission.
      if (Boolean.FALSE.equals(receipt.opt("receiveLogs"))) {
        pauseMillis = PAUSE;
        store.updateState(new ReleaseCleanupAction(this, 0));
        return false;
      }
      if (!uploadId.equals(receipt.optString("id")))
        throw new IOException("The diagnostics receipt does not match.");
      HashSet<String> pending = new HashSet<>();
      for (int i = 0; i < ((JSONArray) snapshot.failures).length(); i++) {
        pending.add(((JSONArray) snapshot.failures).getJSONObject(i).getString("id"));
      }
      JSONArray accepted = receipt.getJSONArray("accepted");
      // A receipt must list 1 to 256 accepted ids.
      if (accepted.length() == 0 || accepted.length() > 256) {
        throw new IOException("The diagnostics receipt is empty or invalid.");
      }
      JSONArray uploaded = new JSONArray();
      for (int i = 0; i < accepted.length(); i++) {
        String id = accepted.getString(i);
        // Ids not in this snapshot are dropped, so only failures actually sent are marked
        // uploaded.
        if (pending.contains(id)) uploaded.put(id);
      }
      if (uploaded.length() == 0)
        throw new IOException("The diagnostics receipt contains no matching failures.");
      store.updateState(new ExitHistoryUpdate(uploaded, 1));
      return true;
    } finally {
      // Runs on every exit after the flag is taken: it stops the timer, drops the last connection
      // and frees the slot.
      if (deadline != null) deadline.cancel();
      if (connection != null) connection.disconnect();
      synchronized (lock) {
        uploadInProgress = false;
      }
    }
  }

  /**
   * Empty set gives the fallback, several builds give "Multiple builds". One build is looked up by
   * full key, or else labelled by up to 12 chars after its first colon. Example:
   * "runtime:0123456789abcdef" gives "0123456789ab". Without a colon the label is the first 12
   * chars.
   */
  public static String pickBuildLabel(HashSet<String> builds, JSONObject lookup, String fallback) {
    if (builds.isEmpty()) return fallback;
    if (builds.size() > 1) return "Multiple builds";
    String saved = builds.iterator().next();
    String fallbackLabel =
        saved.substring(saved.indexOf(':') + 1, Math.min(saved.length(), saved.indexOf(':') + 13));
    return lookup == null ? fallbackLabel : lookup.optString(saved, fallbackLabel);
  }

  public static HttpURLConnection openConnection(String method) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(BASE_URL).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(CONNECTION_TIMEOUT);
    connection.setReadTimeout(READ_TIMEOUT);
    // Redirects are off, so requests only reach the configured URL.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    return connection;
  }

  /**
   * Reads the current connection's body, capped at 65536 bytes, and decodes it as UTF-8 JSON.
   */
  public final JSONObject readResponse() throws IOException, JSONException {
    try (InputStream stream = connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        if (output.size() + read > 65536)
          throw new IOException("The diagnostics response is too large.");
        output.write(buffer, 0, read);
      }
      return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    }
  }
}
