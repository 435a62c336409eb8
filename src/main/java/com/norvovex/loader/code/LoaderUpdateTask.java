package com.norvovex.loader.code;

import com.norvovex.loader.diagnostics.Diagnostics;
import com.norvovex.loader.ui.BootstrapActivity;

import java.io.File;
import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;

/**
 * Mode 0 runs an action only while the activity is still on the same generation and alive.
 * Mode 1 downloads and checks a loader update in the background and posts the result or
 * the failure back to the activity.
 */
public final class LoaderUpdateTask implements Runnable {
	public final int mode;
	public final BootstrapActivity activity;
	public final int generation;
	public final Object payload;

	public LoaderUpdateTask(BootstrapActivity activity, int generation, Runnable action) {
		this.mode = 0;
		this.activity = activity;
		this.generation = generation;
		this.payload = action;
	}

	public LoaderUpdateTask(BootstrapActivity activity, ReleaseInfo release, int generation) {
		this.mode = 1;
		this.activity = activity;
		this.payload = release;
		this.generation = generation;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				// The action runs only if no newer generation has started and the activity is not
				// closing; otherwise it is dropped silently.
				if (generation == activity.generation && !activity.isDestroyed() && !activity.isFinishing()) {
					((Runnable) payload).run();
				}
				break;
			}
			default: {
				BootstrapActivity activity = this.activity;
				ReleaseInfo release = (ReleaseInfo) payload;
				int generation = this.generation;
				int state = BootstrapActivity.DEFAULT_STATE;
				try {
					UpdateChecker checker = new UpdateChecker(activity.getApplicationContext());
					ProgressReporter reporter = new ProgressReporter(activity, generation, 1);
					// withUpdateLock returns an untyped result; LoaderDownloadTask returns the verified
					// package file, hence the cast.
					File file = (File) checker.withUpdateLock(new LoaderDownloadTask(checker, release, reporter));
					activity.postToUi(generation, new DeferredAction(activity, file, 0));
				} catch (IOException | OverlappingFileLockException e) {
					// A failure from an outdated generation is neither recorded nor shown.
					// OverlappingFileLockException is caught alongside IOException and handled the
					// same way.
					if (generation == activity.generation) {
						Diagnostics.record("error", "loader.download", "Could not prepare loader update", e);
						activity.postToUi(generation, new ActivityErrorTask(activity, e, 1));
					}
				}
				break;
			}
		}
	}
}
