package com.valdanor.basiccomponent.connectivity.autodetect.net;

import android.os.StrictMode;

import java.io.Closeable;

/**
 * A class that allows a StrictMode violation to be bypassed like so:
 *
 * <pre>
 * try (StrictModeRelaxer ignored = StrictModeRelaxer.relax()){
 *   foo();
 * }
 * </pre>
 *
 * This class permits use in a try-with-resources statement.
 */
public final class StrictModeRelaxer implements Closeable {

  // Instances may optionally store a pre-existing StrictMode policy to restore when this instance
  // is closed.
  private final StrictMode.ThreadPolicy threadPolicy;
  private final StrictMode.VmPolicy vmPolicy;

  private StrictModeRelaxer(
      StrictMode.ThreadPolicy threadPolicy, StrictMode.VmPolicy vmPolicy) {
    super();
    this.threadPolicy = threadPolicy;
    this.vmPolicy = vmPolicy;
  }

  private StrictModeRelaxer(StrictMode.VmPolicy vmPolicy) {
    this(null, vmPolicy);
  }


  /**
   * Disables VM-StrictMode checks.
   *
   * @return A StrictModeRelaxer configured to re-enable those checks on close.
   *
   */

  public static StrictModeRelaxer relax() {
    // Captured before replacing it so close() can restore the caller's exact policy.
    final StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
    // LAX turns off every VM check, not just the one being bypassed, until close().
    StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    return new StrictModeRelaxer(vmPolicy);
  }

  /**
   * Re-enables any checks that this instance disabled.
   */
  @Override
  public void close() {
    // Always null for instances from relax(), so the thread policy is left untouched.
    if (this.threadPolicy != null) {
      StrictMode.setThreadPolicy(threadPolicy);
    }
    if (this.vmPolicy != null) {
      StrictMode.setVmPolicy(vmPolicy);
    }
  }
}
