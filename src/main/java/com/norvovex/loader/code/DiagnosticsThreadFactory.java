/*
 * Supplies threads for an executor: each call wraps the given runnable in a new, unstarted thread
 * that always gets the same fixed name.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

/**
 * Creates the named thread that writes diagnostics.
 */
public final class DiagnosticsThreadFactory implements ThreadFactory {
	@Override
	public Thread newThread(Runnable runnable) {
		Set set = Diagnostics.registeredApps;
		String name = "Kuro diagnostics writer";
		return new Thread(runnable, name);
	}
}
