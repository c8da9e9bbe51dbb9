/*
 * Declares a one-argument boolean test applied to a value.
 */
package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * 一些逻辑断定函数。
 * */
public interface Predicate<T> {

    boolean test(T value);

}
