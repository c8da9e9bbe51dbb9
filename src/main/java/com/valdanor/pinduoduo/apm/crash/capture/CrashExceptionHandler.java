/*
 * Handles uncaught exceptions by building a crash report through CrashBuilder and then passing the
 * exception on to the previously installed handler. uncaughtException marks the crash and returns
 * early for a repeat from the thread already being reported. It lets handleOom claim every
 * OutOfMemoryError, and every exception that follows an OOM report or a low-memory mark. The OOM
 * flags and cache path are static, so they are shared by all instances.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.callback.CrashReportCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.util.Set;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
  /**
   * Set only on the non-OOM path just before reporting, so a second exception from that thread
   * during reporting or in the default handler returns early.
   */
  private volatile long crashingThreadId = -1;

  private Thread.UncaughtExceptionHandler defaultHandler;
  private Set<CrashReportCallback> crashCallbacks;

  private static String oomCachePath = "";
  private static volatile boolean oomReported = false;
  private static volatile boolean lowMemory = false;

  CrashExceptionHandler(
      Thread.UncaughtExceptionHandler defaultHandler, Set<CrashReportCallback> crashCallbacks) {
    this.defaultHandler = defaultHandler;
    this.crashCallbacks = crashCallbacks;
  }

  /**
   * Returns true when the exception was handled or dropped here. Once an OOM has been reported, or
   * memory is marked low and e is not an OOM, the exception is only logged. An OOM whose message
   * contains "no stack trace available" is only cached to a file, without calling the default
   * handler. A later OOM with any other message deletes that cache, reports with callbacks and
   * forwards the exception.
   */
  private boolean handleOom(Thread thread, Throwable e) {
    boolean oom = e instanceof OutOfMemoryError;
    if (oomReported || lowMemory && !oom) {
      Log2.error("Papm.ExceptionHandler", "uncaughtException happen but oom before!", e);
      return true;
    }

    if (!oom) {
      return false;
    }

    // first oom
    synchronized (this) {
      if (oomReported) {
        Log2.error("Papm.ExceptionHandler", "oom happen but report before!", e);
        return true;
      }
      // low memory check
      if (lowMemory && TextUtils.isEmpty(oomCachePath)) {
        Log2.debug(
            "Papm.ExceptionHandler", "free memory can not support papm work, terminate!");
        SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 1);
      }
      // Set before reporting, so any non-OOM exception that arrives from now on is dropped at the
      // first check.
      lowMemory = true;

      String message = NullSafeOps.safeThrowableMessage(e);
      if (!TextUtils.isEmpty(message) && message.contains("no stack trace available")) {
        if (TextUtils.isEmpty(oomCachePath)) {
          oomCachePath = CrashBuilder.onJvmCrashHappened(thread, e, null, true, false);
          Log2.error("Papm.ExceptionHandler", "cache OOM info ", e);
        }
      } else {
        oomReported = true;
        if (!TextUtils.isEmpty(oomCachePath)) {
          File cacheFile = new File(oomCachePath);
          if (NullSafeOps.safeFileExists(cacheFile)) {
            FileUtils.deleteFile(cacheFile);
            Log2.debug("Papm.ExceptionHandler", "delete OOM cache");
            oomCachePath = "";
          }
        }

        CrashBuilder.onJvmCrashHappened(thread, e, crashCallbacks, true, true);
        Log2.error("Papm.ExceptionHandler", "report OOM", e);
        defaultHandler.uncaughtException(thread, e);
      }
    }
    return true;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    CrashPlugin.getInstance().markCrashHappened();

    if (crashingThreadId == thread.getId()) {
      Log2.error(
          "Papm.ExceptionHandler", "uncaughtException happen but crashed in same thread!", e);
      return;
    }

    Log2.verbose("Papm.ExceptionHandler", "onJvmCrashHappened!");

    if (handleOom(thread, e)) {
      return;
    }
    crashingThreadId = thread.getId();
    CrashBuilder.onJvmCrashHappened(thread, e, crashCallbacks, false, true);
    defaultHandler.uncaughtException(thread, e);
  }
}
