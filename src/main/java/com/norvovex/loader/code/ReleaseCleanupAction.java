/*
 * One type serves two roles chosen by its constructor arguments. As a JsonCallback it edits a
 * state object: kind 0 stores when log uploads may resume, any other kind records a failure time
 * under the current process id. As an IoTask it deletes saved loader archives that are not newer
 * than the installed loader. run expects an UpdateChecker payload whose store is a
 * RuntimeInstaller.
 */
package com.norvovex.loader.code;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseCleanupAction implements IoTask, JsonCallback {

  public final Object payload;
  public final int kind;

  public ReleaseCleanupAction(Object payload, int kind) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public void onResult(JSONObject state) throws JSONException {
    switch (kind) {
      case 0: {
        DiagnosticsUploader uploader = (DiagnosticsUploader) payload;
        // Example: pauseMillis 60000 sets the resume time one minute ahead; 0 sets it to now.
        state.put("logsPausedUntil", System.currentTimeMillis() + uploader.pauseMillis);
        break;
      }
      default: {
        JSONObject failure = (JSONObject) payload;
        // Created on first use; keys are pids as decimal strings, so a repeated pid overwrites its
        // entry.
        JSONObject crashes = state.optJSONObject("crashes");
        if (crashes == null) {
          crashes = new JSONObject();
          state.put("crashes", crashes);
        }
        // getLong throws when the failure has no time.
        crashes.put(Integer.toString(Process.myPid()), failure.getLong("time"));
        break;
      }
    }
  }

  @Override
  public Object run() throws IOException {
    RuntimeInstaller installer = (RuntimeInstaller) ((UpdateChecker) payload).store;
    Context context = installer.context;
    PackageManager packageManager = context.getPackageManager();
    PackageInfo loader;
    try {
      // The installed loader's package name and version code decide which saved archives are
      // removable.
      loader = packageManager.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IOException("Could not read the installed loader.", e);
    }
    File[] children = installer.runtimeDir.listFiles();
    // A null listing means the directory is missing or unreadable; this is treated as an error,
    // not as nothing to delete.
    if (children == null) {
      throw new IOException("Could not inspect saved releases.");
    }
    for (File directory : children) {
      File archive = new File(directory, "loader.apk");
      // Only directories named by 64 lowercase hex chars that hold a loader.apk are considered.
      if (!directory.getName().matches("[a-f0-9]{64}") || !archive.isFile()) {
        continue;
      }
      PackageInfo saved =
          packageManager.getPackageArchiveInfo(archive.getPath(), 0);
      // Unparseable, foreign or newer archives are kept; same or older versions are deleted.
      if (saved == null
          || !loader.packageName.equals(saved.packageName)
          || saved.getLongVersionCode() > loader.getLongVersionCode()) {
        continue;
      }
      // Files.delete throws on failure, which ends the loop early.
      Files.delete(archive.toPath());
      String[] remaining = directory.list();
      // The directory goes only if the archive was its last entry.
      if (remaining != null && remaining.length == 0) {
        Files.delete(directory.toPath());
      }
    }
    return null;
  }
}
