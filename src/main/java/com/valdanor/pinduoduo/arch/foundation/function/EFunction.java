package com.valdanor.pinduoduo.arch.foundation.function;

import org.json.JSONException;

/**
 * 可能抛异常的function
 * @param <T> the type of the input to the function
 * @param <R> the type of the result of the function
 */
public interface EFunction<T, R> {
    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     */
    R apply(T t) throws JSONException;
}
