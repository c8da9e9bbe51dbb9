package com.valdanor.pinduoduo.apm.leak;

/**
 * Overrides {@link Object#finalize()} so that instances go through finalization.
 */
class GcProbe {
  @Override protected void finalize() throws Throwable {
    super.finalize();
  }
}
