/*
 * Redeclares apply without the throws clause, so callers need no JSONException handling.
 */
package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * 不会抛出异常的 Function 接口
 * */
public interface SafeFunction<T, R> extends Function<T, R> {

    R apply(T value);

}
