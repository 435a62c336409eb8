package com.norvovex.loader.code;

import android.util.Log;

/**
 * Logs a failure that the caller handles itself.
 */
public abstract class ErrorReporter {
    public static void report(Throwable error) {
        Log.w("KuroLoader", "Unsafe capability unavailable", error);
    }
}
