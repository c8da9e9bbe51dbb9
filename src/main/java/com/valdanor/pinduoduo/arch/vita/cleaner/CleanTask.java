/*
 * Starts a clean run whose outcome is reported to the given CleanCallback.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

public interface CleanTask {

  void start(CleanCallback callback);
}
