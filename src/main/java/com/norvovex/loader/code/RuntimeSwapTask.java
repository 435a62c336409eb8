/*
 * Returns Boolean.FALSE if the guard reports the activity stale or the thread is interrupted.
 * Returns Boolean.TRUE once the swap and the cleanup finish, and failures surface as IOException.
 * The package is always downloaded first. A swap happens when ignoreCache is set, the release
 * directory has no release.json, or the stored hash differs from the release's sha256. The swap
 * runs in a fixed order: kill the processes, wait for them to exit, take the session lock,
 * install, then select.
 */
package com.norvovex.loader.code;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Downloads a runtime release and, when it is not yet the installed selection, stops the app's
 * runtime processes and installs and selects it while holding the session lock. Afterwards
 * prunes runtime directories that are neither selected nor kept.
 */
public final class RuntimeSwapTask implements IoTask {
	public final UpdateChecker runtime;
	public final ReleaseInfo release;
	public final ProgressReporter reporter;
	public final StaleActivityCheck cancelCheck;
	public final boolean ignoreCache;
	public final String keepHash;

	public RuntimeSwapTask(UpdateChecker runtime, ReleaseInfo release, ProgressReporter reporter, StaleActivityCheck cancelCheck, boolean ignoreCache, String keepHash) {
		this.runtime = runtime;
		this.release = release;
		this.reporter = reporter;
		this.cancelCheck = cancelCheck;
		this.ignoreCache = ignoreCache;
		this.keepHash = keepHash;
	}

	@Override
	public Object run() throws IOException {
		UpdateChecker runtime = this.runtime;
		NativeDumpParser downloader = (NativeDumpParser) runtime.downloader;
		ReleaseInfo release = this.release;
		File packageFile = downloader.download(release, this.reporter);
		RuntimeInstaller runtimeInstaller = (RuntimeInstaller) runtime.store;
		boolean selectedOperation = false;
		File baseDirectory = runtimeInstaller.runtimeDir;
		JSONObject selection = runtimeInstaller.loadSelection();
		String storedHash = selection.optString("hash");
		// A malformed stored hash is compared as an empty string, which a well-formed release hash
		// does not match, so a swap follows.
		if (!storedHash.matches("[a-f0-9]{64}")) {
			storedHash = "";
		}
		boolean hashMatches = release.sha256.equals(storedHash);
		// The cancel check comes after the download, so a stale request still pays for the
		// download but never touches the installed runtime.
		if (cancelCheck.getAsBoolean() || Thread.currentThread().isInterrupted()) {
			return Boolean.FALSE;
		}
		if (ignoreCache || !new File(runtimeInstaller.runtimeDirFor(release), "release.json").isFile() || !hashMatches) {
			Context context = (Context) runtime.context;
			ActivityManager activityManager = context.getSystemService(ActivityManager.class);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			if (processes == null) {
				throw new IOException("Could not check the current runtime session.");
			}
			List<Integer> guestProcesses = new ArrayList<>();
			// Only processes under this app's uid named as the package itself or with a :guest or
			// :guest_services suffix are stopped. For package p, a process named p:other keeps
			// running.
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				boolean isGuestProcess = process.uid == android.os.Process.myUid() && (process.processName.equals(context.getPackageName() + ":guest")
					|| process.processName.equals(context.getPackageName() + ":guest_services")
					|| process.processName.equals(context.getPackageName()));
				if (isGuestProcess) {
					guestProcesses.add(Integer.valueOf(process.pid));
				}
			}
			for (int pid : guestProcesses) {
				Diagnostics.expectedExit(pid, "Runtime update");
				android.os.Process.killProcess(pid);
			}
			// All kill signals go out before any waiting, so the processes stop in parallel under
			// one shared deadline.
			long deadline = SystemClock.elapsedRealtime() + 5000L;
			for (int pid2 : guestProcesses) {
				// Time spent waiting for one pid reduces what the next pid may use. A pid still
				// present 5000 ms after the kills aborts the update.
				long wait = deadline;
				// Signal 0 only probes whether the process still exists.
				do {
					try {
						Os.kill(pid2, 0);
					} catch (ErrnoException e) {
						// ESRCH means the pid is gone and ends the wait for it. Any other errno
						// fails the update.
						if (e.errno != OsConstants.ESRCH) {
							throw new IOException("Could not stop the old runtime safely.", e);
						}
						break;
					}
					if (SystemClock.elapsedRealtime() >= wait) {
						throw new IOException("The old runtime is still stopping. Please retry.");
					}
					try {
						Thread.sleep(30L);
					} catch (InterruptedException e2) {
						// The interrupt flag is restored before the IOException is thrown, so
						// callers further up can still see it.
						Thread.currentThread().interrupt();
						throw new IOException("Runtime update interrupted.", e2);
					}
				} while (true);
			}
			File sessionLockPath = new File(baseDirectory, "session.lock");
			try (RandomAccessFile sessionLock = new RandomAccessFile(sessionLockPath, "rw")) {
				// tryLock does not block. A null result means another holder has the lock, which
				// is reported as the runtime having restarted after the kills.
				FileLock lock = sessionLock.getChannel().tryLock();
				try {
					if (lock == null) {
						throw new IOException("The runtime restarted during its update. Please retry.");
					}
					ProgressReporter progressReporter = this.reporter;
					progressReporter.reportProgress(-1, "Preparing runtime resources");
					// Installing before selecting means the selection is only moved to a release
					// whose files are already in place.
					runtimeInstaller.installRuntime(release, packageFile);
					runtimeInstaller.selectRuntime(release);
				} catch (Throwable th) {
					if (lock != null) {
						try {
							lock.close();
						} catch (Throwable th2) {
							th.addSuppressed(th2);
						}
					}
					throw th;
				}
				lock.close();
			}
		}
		// The selection is reloaded after a possible swap. Pruning then keeps the hash that is now
		// selected, plus keepHash.
		JSONObject selectedRelease = runtimeInstaller.loadSelection();
		String selectedHash = selectedRelease.optString("hash");
		Set<String> activeHashes = new HashSet<>(Arrays.asList(selectedHash, keepHash));
		File[] releaseDirectories = baseDirectory.listFiles();
		if (releaseDirectories == null) {
			throw new IOException("Could not inspect saved releases.");
		}
		for (File releaseDirectory : releaseDirectories) {
			// Only entries named as 64 lowercase hex characters are candidates, so session.lock
			// and other files are never deleted.
			if (releaseDirectory.getName().matches("[a-f0-9]{64}") && !activeHashes.contains(releaseDirectory.getName())) {
				Stream<Path> stream = Files.walk(releaseDirectory.toPath());
				try {
					// Deepest paths first so directories are empty when deleted.
					Path[] paths = stream.sorted(Comparator.reverseOrder()).toArray(new PathArrayFactory());
					int length = paths.length;
					int i = 0;
					while (i < length) {
						Path path = paths[i];
						// If a path cannot be deleted, the exception aborts the prune. That
						// directory stays partly deleted and later directories are not touched.
						Files.delete(path);
						i++;
					}
				} catch (Throwable th3) {
					if (stream != null) {
						try {
							stream.close();
						} catch (Throwable th4) {
							th3.addSuppressed(th4);
						}
					}
					throw th3;
				}
				stream.close();
			}
		}
		selectedOperation = true;
		return Boolean.valueOf(selectedOperation);
	}
}
