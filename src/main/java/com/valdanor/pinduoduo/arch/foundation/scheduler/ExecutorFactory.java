/*
 * Builds the executors that back the schedulers. One runs a task at once on the calling thread,
 * and the other hands it to the shared thread pool as an IO task. A lazily created single factory
 * serves both static getters.
 */
package com.valdanor.pinduoduo.arch.foundation.scheduler;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Executor;

public class ExecutorFactory {

  private static ExecutorFactory instance;

  /**
   * 获取立即执行的Executor
   */
  static Executor getDirectExecutor() {
    return getInstance().createDirectExecutor();
  }

  /**
   * 获取IO相关的Executor
   */
  static Executor getIoExecutor() {
    return getInstance().createIoExecutor();
  }

  /**
   * Creates the single factory on first use. The second check inside the lock stops a thread that
   * waited on the lock from building another one.
   */
  private static ExecutorFactory getInstance() {
    if (instance == null) {
      synchronized (ExecutorFactory.class) {
        if (instance == null) {
          instance = new ExecutorFactory();
        }
      }
    }
    return instance;
  }


  /**
   * Returns a new adapter on each call. Every task goes to ioTask under ThreadBiz.Tool with the
   * name "foundation".
   */
  protected Executor createIoExecutor() {
    return new Executor() {
      @Override
      public void execute(Runnable command) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "foundation", command);
      }
    };
  }

  /**
   * Runs the task synchronously, so its exceptions reach the caller of execute.
   */
  protected Executor createDirectExecutor() {
    return Runnable::run;
  }

}
