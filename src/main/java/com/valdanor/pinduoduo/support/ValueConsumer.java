package com.valdanor.pinduoduo.support;

/**
 * Takes one value and gives nothing back: the callback type the screens pass for results.
 */
public interface ValueConsumer<T> {
    void accept(T value);
}
