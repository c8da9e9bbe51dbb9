/*
 * File checks that first resolve placeholder prefixes through PathMapper, so stored placeholder
 * paths can be used where a real filesystem path is needed.
 */
package com.valdanor.pinduoduo.device;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

/**
 * 操作存储文件的工具类
 */
public class StorageFileUtils {

    /**
     * 判断存储文件是否存在
     * 同原生File存在性检测相比，此方法会先对路径中的占位前缀进行替换
     *
     * @param storageFilePath 存储文件路径
     * @return 文件是否存在
     */
    public static boolean isFileExists(String storageFilePath) {
        if (TextUtils.isEmpty(storageFilePath)) {
            return false;
        }
        String path = PathMapper.resolvePath(storageFilePath);
        return new File(path).exists();
    }

    /**
     * An empty path leaves the retriever untouched and returns it, so a returned retriever does
     * not prove a source was set. A non-empty path is resolved before setDataSource, and any
     * exception that call throws reaches the caller.
     */
    public static MediaMetadataRetriever setRetrieverSource(MediaMetadataRetriever retriever, String storageFilePath) {
        if (TextUtils.isEmpty(storageFilePath)) {
            return retriever;
        }
        String path = PathMapper.resolvePath(storageFilePath);
        retriever.setDataSource(path);
        return retriever;
    }
}
