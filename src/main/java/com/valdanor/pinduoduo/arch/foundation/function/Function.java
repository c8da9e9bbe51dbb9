/*
 * Declares a one-argument mapping whose apply may throw the checked JSONException.
 */
package com.valdanor.pinduoduo.arch.foundation.function;

import org.json.JSONException;

/**
 * 接受某个值T，并且可能抛出异常的某种计算。
 * */
public interface Function<T, R> {

    R apply(T value) throws JSONException;

}
