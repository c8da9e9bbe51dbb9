/*
 * Declares a no-argument source of a value of type T.
 */
package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * 某个值的供给者。
 * */
public interface Supplier<T> {

    T get();

}
