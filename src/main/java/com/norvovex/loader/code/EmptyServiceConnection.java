/*
 * Connection whose callbacks do nothing, for a service binding that needs no handling on connect
 * or disconnect.
 */
package com.norvovex.loader.code;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class EmptyServiceConnection implements ServiceConnection {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
    @Override public void onServiceDisconnected(ComponentName name) {}
}
