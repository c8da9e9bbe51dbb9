/*
 * Small function helpers. identity() returns one shared lambda. cache() wraps a supplier so that
 * its first non-null result is reused. just() always returns the same value.
 */
package com.valdanor.pinduoduo.arch.foundation.util;

import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.CachedSupplier;

public class Functions {
  private static final Function<Object, Object> IDENTITY = it -> it;

  @SuppressWarnings("unchecked")
  public static <T> Function<T, T> identity() {
    // One instance serves every T, because it returns its argument unchanged.
    return (Function<T, T>) IDENTITY;
  }

  public static <T> Supplier<T> cache(Supplier<T> supplier) {
    return new SupplierSupplier<>(supplier);
  }

  public static <T> Supplier<T> just(final T t) {
    return () -> t;
  }

  private static class SupplierSupplier<T> extends CachedSupplier<T> {

    private Supplier<T> supplier;

    public SupplierSupplier(Supplier<T> supplier) {
      this.supplier = supplier;
    }

    @Override
    protected T create() {
      Supplier<T> p = supplier;
      // The reference is dropped so the wrapped supplier runs at most once; any later create()
      // yields null.
      supplier = null;
      return p != null ? p.get() : null;
    }
  }
}
