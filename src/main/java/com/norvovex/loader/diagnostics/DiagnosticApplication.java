/*
 * Starts diagnostic capture as soon as the application process is created.
 */
package com.norvovex.loader.diagnostics;

import android.app.Application;

public final class DiagnosticApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Diagnostics.start(this);
    }
}
