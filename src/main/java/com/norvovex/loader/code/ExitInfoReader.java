package com.norvovex.loader.code;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/**
 * Reads this app's exit records from Android, for all of its processes and with no limit.
 */
public abstract class ExitInfoReader {
    public static List<ApplicationExitInfo> readExits(ActivityManager manager) {
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
