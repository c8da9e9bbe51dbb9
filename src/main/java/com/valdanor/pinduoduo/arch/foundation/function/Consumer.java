/*
 * Declares a one-argument callback that consumes a value and returns nothing.
 */
package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * 只接受参数，无结果的函数
 * */
public interface Consumer<T> {

    void accept(T value);

}
