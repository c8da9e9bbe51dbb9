/*
 * Two-string callback. SensitiveApiMonitorUtils passes a full method name as the key and the
 * caller as the value.
 */
package com.valdanor.pinduoduo.device;

public interface ResultCallback {
    void onResult(String key, String value);
}
