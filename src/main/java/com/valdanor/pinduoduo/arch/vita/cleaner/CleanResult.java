/*
 * Carries the outcome of a clean run to CleanCallback.onResult: the bytes freed plus two maps
 * keyed by string.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

import java.util.Map;

public class CleanResult {
  private final long freedBytes;

  private final Map<String, String> paths;

  private final Map<String, Long> fileSizes;

  /**
   * Stores the caller's maps without copying them, so later changes to those maps show through the
   * getters.
   */
  public CleanResult(long freedBytes, Map<String, String> paths, Map<String, Long> fileSizes) {
    this.freedBytes = freedBytes;
    this.paths = paths;
    this.fileSizes = fileSizes;
  }

  public long getFreedBytes() {
    return freedBytes;
  }

  public Map<String, String> getPaths() {
    return paths;
  }

  public Map<String, Long> getFileSizes() {
    return fileSizes;
  }
}
