/*
 * Callbacks for a component unpack: start, success, or failure with a message.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

public interface DecompressListener {
    void onStart();

    void onSuccess();

    void onFail(String str);
}
