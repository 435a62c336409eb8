/*
 * As the executor's rejection handler, it drops the rejected runnable without running it and
 * increments the shared Diagnostics event counter.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Counts tasks the executor rejected instead of failing.
 */
public final class RejectedTaskCounter implements RejectedExecutionHandler {
	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
		Diagnostics.eventCounter.incrementAndGet();
	}
}
