package com.android.meco.base.message;

/**
 * Stand-in for the meco kernel SDK's message callback (the SDK is not served): told a named
 * message from the kernel side (e.g. the X5 kernel finished loading) with its key and value.
 */
public interface MessageCallback {
    void onMessage(String name, String key, Object value);
}
