/*
 * Receives progress of one backup decompression: a start, then success or failure.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

public interface VitaBackupListener {
    void onStart();
    void onSuccess();
    void onFail(String errMsg);
}
