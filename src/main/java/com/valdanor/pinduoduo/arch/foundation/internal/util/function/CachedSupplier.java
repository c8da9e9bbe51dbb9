/*
 * Keeps the first non-null value of create() in an atomic reference and returns it from then on; a
 * null from create() makes get() try again.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.function;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.atomic.AtomicReference;

public abstract class CachedSupplier<T> implements Supplier<T> {
  final AtomicReference<T> ref = new AtomicReference<>(null);

  protected CachedSupplier() {
  }

  @Override
  public T get() {
    for (; ; ) {
      T value = ref.get();
      if (value != null) {
        return value;
      }
      value = create();

      if (value == null) {
        continue;
      }

      // If another thread stores its value first, the swap fails and the next pass returns that
      // stored value, dropping this one.
      if (ref.compareAndSet(null, value)) {
        return value;
      }
    }
  }

  protected abstract T create();
}
