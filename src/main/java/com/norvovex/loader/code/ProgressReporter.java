/*
 * Turns each progress call into a StatusTask and hands it to the activity's postToUi with the
 * captured generation. Mode 0 passes 0 on to StatusTask, and any other mode passes 1.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.ui.BootstrapActivity;

/**
 * Posts progress updates to the activity for the generation this reporter was created for.
 */
public final class ProgressReporter {
	public final int mode;
	public final BootstrapActivity activity;
	public final int generation;

	public ProgressReporter(BootstrapActivity activity, int generation, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.generation = generation;
	}

	/**
	 * RuntimeSwapTask calls this with -1 as the percent and only a status text.
	 */
	public void reportProgress(int percent, String text) {
		switch (mode) {
			case 0: {
				int generation = this.generation;
				BootstrapActivity activity = this.activity;
				int state = BootstrapActivity.DEFAULT_STATE;
				activity.postToUi(generation, new StatusTask(activity, text, percent, 0));
				break;
			}
			default: {
				int generation2 = this.generation;
				BootstrapActivity activity2 = this.activity;
				int state2 = BootstrapActivity.DEFAULT_STATE;
				activity2.postToUi(generation2, new StatusTask(activity2, text, percent, 1));
				break;
			}
		}
	}
}
