/*
 * Callback whose one method takes no arguments and returns nothing.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface VoidCallback {
    void invoke();
}
