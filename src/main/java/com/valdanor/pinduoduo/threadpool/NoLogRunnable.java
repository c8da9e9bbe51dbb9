/*
 * ViewRunnable subtype whose isNoLog returns true unless an implementer overrides it.
 */
package com.valdanor.pinduoduo.threadpool;

public interface NoLogRunnable extends ViewRunnable {
    default boolean isNoLog() {
        return true;
    }
}
