package com.norvovex.loader.code;

import com.norvovex.loader.ui.BootstrapActivity;

import java.util.function.BooleanSupplier;

/**
 * Reports true once the activity's generation differs from the one captured at creation,
 * meaning the work this check guards is no longer wanted.
 */
public final class StaleActivityCheck implements BooleanSupplier {
	public final BootstrapActivity activity;
	public final int generation;

	public StaleActivityCheck(BootstrapActivity activity, int generation) {
		this.activity = activity;
		this.generation = generation;
	}

	@Override
	public boolean getAsBoolean() {
		// Any difference counts, so a new generation marks the work stale even if its number is
		// lower.
		return activity.generation != generation;
	}
}
