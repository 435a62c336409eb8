/*
 * Turns an exception into the activity's recovery screen, with the text built by
 * NativeDumpParser.describeError.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.ui.BootstrapActivity;

public final class ActivityErrorTask implements Runnable {

    public final BootstrapActivity activity;
    public final Exception error;
    public final int kind;

    public ActivityErrorTask(BootstrapActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        // Every kind takes the same path, whether 0, 1 or anything else. The value given at
        // construction never changes what is shown; UpdateCheckTask passes 2.
        switch (kind) {
            case 0:
                activity.showRecovery(NativeDumpParser.describeError(error));
                return;
            case 1:
                activity.showRecovery(NativeDumpParser.describeError(error));
                return;
            default:
                activity.showRecovery(NativeDumpParser.describeError(error));
        }
    }
}
