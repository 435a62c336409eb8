/*
 * Shows a progress value and message on the activity. Both kinds call showProgress with the same
 * arguments, so kind does not change the result.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.ui.BootstrapActivity;

public final class StatusTask implements Runnable {
    public final BootstrapActivity activity;
    public final String message;
    public final int code;
    public final int kind;

    public StatusTask(BootstrapActivity activity, String message, int code, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
        this.code = code;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.showProgress(code, message);
                break;
            default:
                activity.showProgress(code, message);
        }
    }
}
