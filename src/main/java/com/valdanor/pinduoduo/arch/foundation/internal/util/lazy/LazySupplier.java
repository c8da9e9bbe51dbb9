/*
 * Caches the first non-null value from create in an AtomicReference. Concurrent callers may each
 * run create, but only the compareAndSet winner's value is kept and returned.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.lazy;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LazySupplier<T> implements Supplier<T> {
  final AtomicReference<T> value = new AtomicReference<>(null);

  protected LazySupplier() {
  }

  @Override
  public T get() {
    T v;
    do {
      v = value.get();
      if (v != null) {
        return v;
      }
      v = create();
    } while (v == null || !value.compareAndSet(null, v));
    return v;
  }

  protected abstract T create();
}
