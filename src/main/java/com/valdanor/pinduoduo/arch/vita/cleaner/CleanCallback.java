/*
 * Callback that receives the CleanResult of a run started by CleanTask.start.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

public interface CleanCallback {
  void onResult(CleanResult result);
}
