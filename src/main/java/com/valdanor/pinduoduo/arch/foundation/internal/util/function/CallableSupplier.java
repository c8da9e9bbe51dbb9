/*
 * Hands one value from run() to any number of get() callers: run() calls the callable once and
 * opens the latch, and get() blocks until then. It returns the value or throws the failure wrapped
 * in a RuntimeException; interrupts only resume the wait.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.function;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Blocks get() until run() produces a non-null value or fails.
 */
public class CallableSupplier<T> implements Supplier<T>, Runnable {
  private final CountDownLatch latch = new CountDownLatch(1);
  private T t;
  private Callable<T> callable;
  private Exception error;

  public CallableSupplier(Callable<T> callable) {
    this.callable = callable;
  }

  @Override
  public T get() {
    for (; ; ) {
      try {
        latch.await();
      } catch (InterruptedException e) {
        continue;
      }
      if (error != null) {
        throw new RuntimeException(error);
      }
      return t;
    }
  }

  @Override
  public void run() {
    try {
      // If call() throws or returns null, the latch opens and get() rethrows the failure.
      t = callable.call();
      if (t == null) {
        throw new NullPointerException("callable return's null: " + callable.toString());
      }

      callable = null;
      latch.countDown();
      // Runs after the latch opens, so waiting callers may return before this hook finishes.
      onResult(t);
    } catch (Exception e) {
      // If onResult throws, the latch is already open, so the error is not recorded and get()
      // still returns t.
      if (latch.getCount() > 0) {
        error = e;
        latch.countDown();
      }
    }
  }

  protected void onResult(T t) {

  }
}
