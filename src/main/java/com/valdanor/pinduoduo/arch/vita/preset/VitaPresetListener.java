/*
 * Callbacks reporting the start, success or failure (with a message) of a decompression.
 */
package com.valdanor.pinduoduo.arch.vita.preset;

/**
 * 内置包解压监听器
 */
public interface VitaPresetListener {

    void onStart();

    void onSuccess();

    void onFail(String errorMsg);
}
