/*
 * Callback that receives whether a component decompression finished successfully.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

public interface DecompressListener {

    void onDecompressComplete(boolean isSuccess);
}
