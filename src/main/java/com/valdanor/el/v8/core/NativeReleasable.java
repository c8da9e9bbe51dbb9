package com.valdanor.el.v8.core;

/**
 * Holds a native VM pointer to free later. VMState.release frees the VM itself and then calls
 * clearNativePtr, so the holder never frees the same pointer a second time.
 */
public interface NativeReleasable {
    void clearNativePtr();
}
