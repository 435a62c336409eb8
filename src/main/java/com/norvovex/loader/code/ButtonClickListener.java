/*
 * Click handler whose kind picks the action on the activity. Kind 0 installs a downloaded update,
 * kind 1 starts a new update check, and any other value begins a loader update on the activity's
 * executor.
 */
package com.norvovex.loader.code;

import android.view.View;

import com.norvovex.loader.ui.BootstrapActivity;

public final class ButtonClickListener implements View.OnClickListener {

    public final BootstrapActivity activity;
    public final int kind;

    public ButtonClickListener(BootstrapActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View clicked) {
        switch (kind) {
            case 0:
                activity.installUpdate();
                break;
            case 1:
                activity.startUpdateCheck();
                break;
            default:
                // Generation and release are read before showStatus changes the screen, and both
                // go to LoaderUpdateTask, so the task keeps the request that was current when the
                // button was tapped.
                int generation = activity.generation;
                ReleaseInfo target = activity.release;

                activity.showStatus(
                        "Updating your loader",
                        "Preparing download"
                );

                activity.executor.execute(
                        new LoaderUpdateTask(
                                activity,
                                target,
                                generation
                        )
                );
        }
    }
}
