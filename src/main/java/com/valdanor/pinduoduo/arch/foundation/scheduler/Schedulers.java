/*
 * Holds the three shared Valuable schedulers and the main-thread Handler. Each scheduler wraps a
 * supplier of an Executor through Lazies.memoize, so the executor comes from ExecutorFactory or
 * from getUpStreamExecutor only when first needed. The upstream scheduler serves as a marker:
 * running a task on it throws. Valuable.map uses it as a default, and Valuable.create refuses it.
 */
package com.valdanor.pinduoduo.arch.foundation.scheduler;

import android.os.Handler;
import android.os.Looper;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

import java.util.concurrent.Executor;

/**
 * 整个Foundation异步逻辑的调度器基座
 */
@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class Schedulers {

  // Its identity matters, because Valuable.create compares schedulers against this instance with
  // ==.
  private static final Valuable.Scheduler upStreamScheduler = new ExecutorScheduler(
          () -> getUpStreamExecutor()
  );
  private static final Valuable.Scheduler directScheduler = new ExecutorScheduler(
          ExecutorFactory::getDirectExecutor
  );
  private static final Valuable.Scheduler ioScheduler = new ExecutorScheduler(
          ExecutorFactory::getIoExecutor
  );

  /**
   * 上游调度器：由上一级任务的调度器决定执行，不能直接用于执行任务
   */
  public static Valuable.Scheduler getUpStream() {
    return upStreamScheduler;
  }

  /**
   * 直接调度器：在调用线程中立即执行
   */
  public static Valuable.Scheduler getDirect() {
    return directScheduler;
  }

  /**
   * IO调度器：任务交给线程池的IO线程执行
   */
  public static Valuable.Scheduler getIo() {
    return ioScheduler;
  }

  // Holder class: the Handler is created when MainHandler is first loaded, which happens on the
  // first getMainHandler call.
  static class MainHandler {

    static final Handler handler = new Handler(Looper.getMainLooper());
  }

  public static Handler getMainHandler() {
    return MainHandler.handler;
  }

  private static Executor getUpStreamExecutor() {
    return Schedulers::rejectUpStream;
  }

  // Every execute2 on the upstream scheduler ends here and throws UnsupportedOperationException.
  private static void rejectUpStream(Runnable runnable) {
    throw new UnsupportedOperationException("Can't use Schedulers.upStream() directly.");
  }

  // Both execute2 and getExecutor fetch the executor through the memoized supplier.
  static class ExecutorScheduler implements Valuable.Scheduler {

    Supplier<Executor> executor;

    public ExecutorScheduler(Supplier<Executor> executor) {
      this.executor = Lazies.memoize(executor);
    }

    @Override
    public void execute2(Runnable task) {
      executor.get().execute(task);
    }

    @Override
    public Executor getExecutor() {
      return executor.get();
    }
  }

}
