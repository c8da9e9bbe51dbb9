/*
 * Receives the collected storage sizes as an array of longs.
 */
package com.valdanor.netbar.base.storage;

/**
 * Desc: 获取存储信息回调
 */
public interface StorageCallback {
    void onResult(long[] sizes);
}
