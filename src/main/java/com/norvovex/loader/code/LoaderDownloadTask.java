/*
 * Bundles the download and the package check for one release into a single IoTask, so a caller can
 * run both under UpdateChecker.withUpdateLock. The casts require the checker's downloader to be a
 * NativeDumpParser and its store a RuntimeInstaller.
 */
package com.norvovex.loader.code;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the release package, has the installer check it and returns the file.
 */
public final class LoaderDownloadTask implements IoTask {
	public final UpdateChecker runtime;
	public final ReleaseInfo release;
	public final ProgressReporter reporter;

	public LoaderDownloadTask(UpdateChecker runtime, ReleaseInfo release, ProgressReporter reporter) {
		this.runtime = runtime;
		this.release = release;
		this.reporter = reporter;
	}

	@Override
	public Object run() throws IOException {
		UpdateChecker runtime = this.runtime;
		NativeDumpParser downloader = (NativeDumpParser) runtime.downloader;
		ReleaseInfo release = this.release;
		File file = downloader.download(release, this.reporter);
		RuntimeInstaller runtimeInstaller = (RuntimeInstaller) runtime.store;
		// If verifyPackage throws, the exception leaves run and no file is returned.
		runtimeInstaller.verifyPackage(release, file);
		return file;
	}
}
