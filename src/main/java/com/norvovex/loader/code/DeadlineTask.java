/*
 * Timer task that, when fired, sets the shared timed-out flag and disconnects whichever HTTP
 * connection the shared reference holds at that moment.
 */
package com.norvovex.loader.code;

import java.net.HttpURLConnection;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DeadlineTask extends TimerTask {
  public final AtomicReference connection;
  public final AtomicBoolean timedOut;

  public DeadlineTask(AtomicBoolean timedOut, AtomicReference connection) {
    this.timedOut = timedOut;
    this.connection = connection;
  }

  @Override
  public final void run() {
    // The flag is set before disconnecting, so code that checks timedOut after the disconnect
    // already sees true.
    timedOut.set(true);
    ((HttpURLConnection) connection.get()).disconnect();
  }
}
