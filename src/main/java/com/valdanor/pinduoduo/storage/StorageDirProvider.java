package com.valdanor.pinduoduo.storage;

import android.content.Context;

import java.io.File;

/**
 * 提供按业务拆分的内部存储文件路径
 */
public interface StorageDirProvider {
    /**
     * files目录下按业务划分的子目录。
     *
     * @param scope 业务范围
     */
    File getFilesDir(Context context, StorageScope scope);

    /**
     * @see #getFilesDir(Context, StorageScope)
     */
    File getCacheDir(Context context, StorageScope scope);

    /**
     * @see #getFilesDir(Context, StorageScope)
     */
    File getDataDir(Context context, StorageScope scope);
}
