/*
 * Measures milliseconds since creation with SystemClock.elapsedRealtime, which keeps counting
 * during deep sleep; createStarted reads the start time again after construction.
 */
package com.android.common.util;

import android.os.SystemClock;

public class Stopwatch {
  private long startTime;

  private Stopwatch() {
    startTime = SystemClock.elapsedRealtime();
  }

  public static Stopwatch createStarted() {
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startTime = SystemClock.elapsedRealtime();
    return stopwatch;
  }

  public long getElapsedMillis() {
    return SystemClock.elapsedRealtime() - startTime;
  }
}
