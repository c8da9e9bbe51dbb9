package com.valdanor.pinduoduo.upload.provider;

/**
 * Supplies an instance on demand.
 */
public interface Provider<T> {
    T get();
}
