/*
 * Returns a value that is given later. create() blocks until set() runs, and set() stores its
 * argument after passing it through the first and then the second function. override() swaps the
 * second function before set(), or transforms the stored value after it; either way it clears the
 * cache so the next get() recomputes.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.function;

import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class FunctionalSupplier<T> extends CachedSupplier<T> {
  private final CountDownLatch latch = new CountDownLatch(1);
  private DoubleFunction<T> function;

  private T t;

  public FunctionalSupplier(Function<T, T> function, Function<T, T> aFunction) {
    this.function = new DoubleFunction<>(function, aFunction);
  }

  @Override
  public T create() {
    for (; ; ) {
      try {
        latch.await();
      } catch (InterruptedException e) {
        continue;
      }

      return t;
    }
  }

  public void set(T t) {
    Objects.requireNonNull(t);

    // For example, with first = x+1 and then = x*2, set(3) stores 8.
    this.t = function.apply(t);
    this.function = null;

    latch.countDown();
  }

  public void override(Function<T, T> p) {
    T t = this.t;
    if (t != null) {
      this.t = p.apply(t);
    } else {
      function.setThen(p);
    }
    // Clearing the cached value makes the next get() call create() again and return the new t.
    ref.set(null);
  }

  /**
   * Applies first, then then. then can be replaced later, which lets override() change the result
   * before set() runs.
   */
  public static class DoubleFunction<T> implements Function<T, T> {
    private final Function<T, T> first;
    private Function<T, T> then;

    public DoubleFunction(Function<T, T> function) {
      this(function, Functions.identity());
    }

    DoubleFunction(Function<T, T> first, Function<T, T> then) {
      this.first = first;
      this.then = then;
    }

    void setThen(Function<T, T> then) {
      this.then = then;
    }

    @Override
    public T apply(T t) {
      return then.apply(first.apply(t));
    }
  }
}
