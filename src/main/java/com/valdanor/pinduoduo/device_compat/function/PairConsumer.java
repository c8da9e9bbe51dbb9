/*
 * Callback taking two values of possibly different types, returning nothing.
 */
package com.valdanor.pinduoduo.device_compat.function;

public interface PairConsumer<S, T> {
    void accept(S s, T t);
}
